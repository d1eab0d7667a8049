/*
 * Fills the host's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast blank. It then refreshes the view, removes dialog 3 and shows dialog 2; it runs as a
 * Runnable.
 */
package com.mivorio.dev22397.app273762;

final class Podcast5628$ShowTrackInfoTask
	implements Runnable
{

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	final Podcast5628 podcast;
	final AudioItem item;

	Podcast5628$ShowTrackInfoTask(Podcast5628 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}
}
