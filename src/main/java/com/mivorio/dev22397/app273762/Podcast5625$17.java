/*
 * Runnable that shows dialog 2 using only the item's title and description. It clears artist,
 * album, year and shoutcast to empty strings and, unlike Podcast5625$16, calls access$4900 before
 * the fields are set.
 */
package com.mivorio.dev22397.app273762;

final class Podcast5625$17 implements Runnable
{
	final AudioItem val$item;
	final Podcast5625 this$0;

	Podcast5625$17(Podcast5625 podcast5625, AudioItem audioitem)
	{
		this.this$0 = podcast5625;
		this.val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Podcast5625.access$4700(this.this$0);
		Podcast5625.access$4900(this.this$0);

		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		Podcast5625.access$4500(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
