/*
 * Receives the result of a track info lookup for one AudioItem and shows it in podcast's track
 * info dialog. The title and description always come from the item, while artist, album and year
 * come from the result.
 */
package com.mivorio.dev22397.app273762;

final class TrackInfoReceiver implements TrackInfoListener {

	final Podcast5631 podcast; 
	final AudioItem item;
	
	TrackInfoReceiver(final Podcast5631 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}	
	
	/**
	 * If trackInfo is null, artist, album and year are cleared.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {			
		this.podcast.removeDialog(3);
		this.podcast.clearTrackInfoDialog();
		this.podcast.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}

		// The shoutcast field is blanked whether or not a result arrived.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.refreshTrackInfoFields();
			
		this.podcast.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are assigned and refreshed, the reverse of
		// ShowTrackInfoRunnable.
		this.podcast.prepareTrackInfoDialog();
		
		this.podcast.showDialog(2);
	}
}
