/*
 * Download callback bound to one host and one AudioItem. Stream info is passed to showTrackInfo,
 * and the error text is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev22397.app273762;

final class Podcast5628$StreamInfoListener
	implements Downloader.DownloadListener2
{

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		podcast.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1)
			podcast.lastBadHtml = s;
	}

	final Podcast5628 podcast;
	final AudioItem item;

	Podcast5628$StreamInfoListener(Podcast5628 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}
}
