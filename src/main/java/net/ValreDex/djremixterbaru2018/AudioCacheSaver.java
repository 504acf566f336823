/*
 * Runs on the IntentService worker thread. It serialises the cache map passed in the request to
 * JSON and overwrites the named private file with it in UTF-8. It then broadcasts SAVED or ERROR
 * with the file name, so the sender can match the reply.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache index it is handed to a file in the app's files; broadcasts SAVED or ERROR with
 * the file's name.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "net.ValreDex.djremixterbaru2018.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
		AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
		String result = "SAVED";

		try {
			// MODE_PRIVATE replaces any earlier contents, so each save writes the whole index.
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);

			try {
				out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			} // try
		} catch (IOException | JSONException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		} // try

		sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.FILENAME_EXTRA, fileName));
	}
}
