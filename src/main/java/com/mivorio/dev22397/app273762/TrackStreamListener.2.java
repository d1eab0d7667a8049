/*
 * Passes stream lookup results for one AudioItem to the podcast screen: stream info opens the
 * track options.
 */
package com.mivorio.dev22397.app273762;

final class TrackStreamListener implements StreamInfoTask.DownloadListener2 {

	private final Podcast5633 podcast;
	private final AudioItem item;

	TrackStreamListener(Podcast5633 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
	    podcast.showTrackOptions(this.item, info);
	}

	// Remember the text only for result codes -3 and -1
	@Override
	public final void onResponse(String tempPath, int tempHttpResponseCode) {
		// Any other code, such as a normal HTTP status, leaves lastBadHtml as it was.
		if (tempHttpResponseCode == -3
		        || tempHttpResponseCode == -1) {
            this.podcast.lastBadHtml = tempPath;
        }
	}

}
