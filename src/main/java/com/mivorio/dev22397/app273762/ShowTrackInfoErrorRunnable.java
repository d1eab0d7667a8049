/*
 * Closes dialog 3 on podcast and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev22397.app273762;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Podcast5631 podcast;

	ShowTrackInfoErrorRunnable(final Podcast5631 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
