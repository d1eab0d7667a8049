/*
 * Takes a track lookup result and fills the podcast screen's track-info fields, with title and
 * description from the AudioItem and artist, album and year from the result, then shows dialog 2.
 */
package com.mivorio.dev22397.app273762;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Podcast5633 podcast;
	private final AudioItem item;

	TrackInfoLoadedCallback(Podcast5633 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
	    this.podcast.removeDialog(3);
		this.podcast.onTrackLookupFinished();
		this.podcast.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			this.podcast.trackInfoArtist = info.artist;
			this.podcast.trackInfoAlbum = info.album;
			this.podcast.trackInfoYear = info.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfo();
		this.podcast.showingTrackInfo = true;
		this.podcast.prepareTrackInfoDialog();
		this.podcast.showDialog(2);
	}

}
