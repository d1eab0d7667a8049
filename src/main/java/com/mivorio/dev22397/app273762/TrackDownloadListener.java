/*
 * Passes download callbacks for one item to its Podcast5632 instance. Stream info goes to
 * showTrackInfo together with that item, and some errors leave their HTML in lastBadHtml.
 */
package com.mivorio.dev22397.app273762;

final class TrackDownloadListener implements Downloader.DownloadListener2
{
	TrackDownloadListener(Podcast5632 podcast5632, AudioItem audioItem)
    {
		super();
    	outer = podcast5632;
		item = audioItem;
	}

	final Podcast5632 outer;
	final AudioItem item;


	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String htmlData, int htmlDataLength) {
		// only these two response codes are remembered
		switch (htmlDataLength) {
			case -3:
			case -1:
				outer.lastBadHtml = htmlData;
				break;
		}
	}
}
