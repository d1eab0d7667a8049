/*
 * Download listener tied to one AudioItem. It forwards stream info, together with that item, to
 * Podcast5625.access$2700, and stores downloaded content in lastHtml only for response codes -3
 * and -1.
 */
package com.mivorio.dev22397.app273762;

final class Podcast5625$15 implements Downloader.DownloadListener2
{
	final AudioItem val$item;
	final Podcast5625 this$0;

	Podcast5625$15(Podcast5625 podcast5625, AudioItem audioitem)
	{
		this.this$0 = podcast5625;
		this.val$item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Podcast5625.access$2700(this.this$0, this.val$item, streamInfo);
	}

	@Override
	public final void onDownloadDone(String content, int responseCode)
	{
		// Any code other than -3 or -1 returns early, leaving lastHtml unchanged.
		if(responseCode != -3 && responseCode != -1)
			return;
		
		this.this$0.lastHtml = content;
	}
}
