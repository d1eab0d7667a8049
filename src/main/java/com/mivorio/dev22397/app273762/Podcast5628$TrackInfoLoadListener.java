/*
 * Fills the host's track-info fields for one AudioItem: the title and description come from the
 * item, and artist, album and year come from the result. It then refreshes the view, prepares the
 * dialog, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev22397.app273762;

final class Podcast5628$TrackInfoLoadListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if(trackinfo != null)
		{
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}

	final Podcast5628 podcast;
	final AudioItem item;

	Podcast5628$TrackInfoLoadListener(Podcast5628 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}
}
