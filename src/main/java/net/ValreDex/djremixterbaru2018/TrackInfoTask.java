package net.ValreDex.djremixterbaru2018;

import android.os.AsyncTask;

/**
 * A lookup of a track's details, run in the background; the screens hold the one under way so
 * that they can cancel it. Its result is handed over on the UI thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
