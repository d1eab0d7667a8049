/*
 * Fills the podcast screen's track-info fields from the AudioItem alone, blanking artist, album,
 * year and Shoutcast text, then opens dialog 2.
 */
package com.mivorio.dev22397.app273762;

final class ShowTrackInfoRunnable implements Runnable {

	private final Podcast5633 podcast;
	private final AudioItem item;

	ShowTrackInfoRunnable(Podcast5633 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
        // Dialog 3 is removed and the lookup marked finished before any field is written.
        this.podcast.removeDialog(3);
		this.podcast.onTrackLookupFinished();
		this.podcast.prepareTrackInfoDialog();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfo();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}

}
