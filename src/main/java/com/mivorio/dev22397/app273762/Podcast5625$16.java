/*
 * Callback that fills Podcast5625's track fields from one AudioItem and an optional TrackInfo,
 * then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from the TrackInfo and fall back to empty strings when it is null.
 */
package com.mivorio.dev22397.app273762;

final class Podcast5625$16 implements TrackInfoCallback
{
	final Podcast5625 this$0;
	final AudioItem val$item;

	Podcast5625$16(Podcast5625 podcast5625, AudioItem audioitem)
	{
		this.this$0 = podcast5625;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this.this$0.removeDialog(3);
		Podcast5625.access$4700(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		// A null TrackInfo still shows the dialog, with blank artist, album and year.
		if(trackinfo != null)
		{
			this.this$0.trackArtist = trackinfo.artist;
			this.this$0.trackAlbum = trackinfo.album;
			this.this$0.trackYear = trackinfo.year;
		} else
		{
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		Podcast5625.access$4500(this.this$0);
		this.this$0.showingTrackInfo = true;
		// Runs after the fields and showingTrackInfo are set, whereas Podcast5625$17 calls it
		// before setting them.
		Podcast5625.access$4900(this.this$0);
		this.this$0.showDialog(2);
	}
}
