/*
 * Shows the track info dialog for an AudioItem using only the item's own data: title and
 * description come from the item, and artist, album, year and shoutcast are blanked. It then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev22397.app273762;

final class ShowTrackInfoRunnable implements Runnable {

	final Podcast5631 podcast;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Podcast5631 podcast, 
			final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		// The dialog is cleared and prepared before any field is assigned.
		this.podcast.clearTrackInfoDialog();
		this.podcast.prepareTrackInfoDialog();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.refreshTrackInfoFields();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
