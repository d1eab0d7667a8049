package com.mivorio.dev22397.app273762;

import android.os.AsyncTask;

/**
 * A lookup of what is known of a track (stream status or the audio file's tags), run off the main
 * thread; the screens keep the one running so that they can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
