/*
 * Closes dialog 3 on the Podcast5627 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev22397.app273762;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final  Podcast5627 outer;
    TrackInfoFailureRunnable(Podcast5627 tp) { this.outer = tp; }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
