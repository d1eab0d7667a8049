/*
 * Runnable that closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be fetched.
 */
package com.mivorio.dev22397.app273762;

import android.widget.Toast;

final class Podcast5625$18 implements Runnable
{
	final Podcast5625 this$0;

	Podcast5625$18(Podcast5625 podcast5625)
	{
		this.this$0 = podcast5625;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
