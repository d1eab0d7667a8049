/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev22397.app273762;

import android.widget.Toast;

final class Podcast5629$18 implements Runnable {
    final Podcast5629 owner;

    Podcast5629$18(Podcast5629 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
