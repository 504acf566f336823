/*
 * Reads the tags of the track at one URL and hands them to the listener. Only urls[0] is used,
 * with an empty header map. A RuntimeException from the retriever turns into a null result, which
 * the listener receives unchanged.
 */
package net.ValreDex.djremixterbaru2018;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track file by its URL.
 */
public class HttpInfoTask extends TrackInfoTask<String> {

	private final TrackInfoListener listener;

	public HttpInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());

			return (AssetInfoTask.readTags(retriever));
		} catch (RuntimeException e) {
			return (null);
		} finally {
			// In finally, so the retriever goes to AssetInfoTask.release whether the tags were
			// read or an exception was thrown.
			AssetInfoTask.release(retriever);
		} // try
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((TrackInfo) result);
	}
}
