/*
 * Passes stream info for one AudioItem to podcast.showTrackInfo and handles download error codes.
 */
package com.mivorio.dev22397.app273762;

final class TrackStreamListener implements Downloader.DownloadListener2 {

	final Podcast5631 podcast;
	final AudioItem item; 
	
	TrackStreamListener(final Podcast5631 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo info) {
		this.podcast.showTrackInfo(this.item, info);
	}

	/**
	 * Keeps the response text for error codes -3 and -1.
	 */
	@Override
	public final void onError(final String badHtml, final int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				this.podcast.lastBadHtml = badHtml;
			break;
			// Any other code leaves podcast.lastBadHtml as it was, so an earlier value stays.
			default:
			break;
		}
	}
}
