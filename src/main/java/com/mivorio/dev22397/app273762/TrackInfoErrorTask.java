/*
 * Removes dialog 3 on its Podcast5632 instance and tells the user in a long toast that track info
 * could not be fetched.
 */
package com.mivorio.dev22397.app273762;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	TrackInfoErrorTask(Podcast5632 podcast5632)
    {
		super();
        outer = podcast5632;
	}

    final Podcast5632 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, 
                       R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
