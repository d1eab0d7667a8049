/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev22397.app273762;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Podcast5626 owner;

    TrackInfoErrorRunnable(Podcast5626 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
