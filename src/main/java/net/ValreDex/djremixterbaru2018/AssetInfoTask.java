/*
 * Reads a bundled track's title, artist, album and year on a background thread from an asset
 * descriptor, then hands the result, or null, to a listener on the UI thread. The static helpers
 * do the tag reading and the release.
 */
package net.ValreDex.djremixterbaru2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset, then closes the asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... assets) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// The offset and length are needed because an asset descriptor can point into the
			// middle of the app package rather than at a standalone file.
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());

			return (readTags(retriever));
		} catch (RuntimeException e) {
			return (null);
		} finally {
			// Runs on every path, so the retriever and the asset are closed whether or not tags
			// were read.
			release(retriever);

			try {
				assets[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			} // try
		} // try
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((TrackInfo) result);
	}

	/** The title, artist, album and year that the retriever finds, or null when it finds none of them. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

		// All four null means the file carries no usable tags, and callers get null rather than an
		// empty TrackInfo.
		return ((info.title == null && info.artist == null && info.album == null && info.year == null) ? null : info);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		} // try
	}
}
