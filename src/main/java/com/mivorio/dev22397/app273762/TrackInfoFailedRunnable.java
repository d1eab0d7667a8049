/*
 * Removes dialog 3 from the podcast screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev22397.app273762;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	private final Podcast5633 podcast;

	TrackInfoFailedRunnable(Podcast5633 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
	    this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
	}

}
