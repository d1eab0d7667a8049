/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev22397.app273762;

import android.widget.Toast;

final class Podcast5628$TrackInfoErrorTask
	implements Runnable
{

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}

	final Podcast5628 podcast;

	Podcast5628$TrackInfoErrorTask(Podcast5628 podcast)
	{
		this.podcast = podcast;
	}
}
