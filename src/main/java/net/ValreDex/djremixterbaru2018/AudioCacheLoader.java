/*
 * Runs on an IntentService worker thread. It takes a file name from the request, reads that
 * private file as UTF-8 JSON and parses it with AudioCacheMap.fromJson. It then broadcasts the map
 * together with the file name, so receivers can match the reply to their request. A missing file
 * yields an empty map under LOADED. Any other read or parse failure turns the same intent into
 * ERROR, which still carries the file name but no map.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file of the app's files and broadcasts LOADED with it; a file not written
 * yet loads as an empty index. A file that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "net.ValreDex.djremixterbaru2018.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
		Intent result = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.FILENAME_EXTRA, fileName);

		try {
			result.putExtra(PREFIX + "extra.AUDIO_CACHE", AudioCacheMap.fromJson(read(fileName)));
		} catch (FileNotFoundException e) {
			result.putExtra(PREFIX + "extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (IOException | JSONException | RuntimeException e) {
			e.printStackTrace();
			result.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
		} // try

		sendBroadcast(result);
	}

	private String read(String fileName) throws IOException {
		FileInputStream in = openFileInput(fileName);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[8192];

			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			} // for
		} finally {
			in.close();
		} // try

		return (bytes.toString("UTF-8"));
	}
}
