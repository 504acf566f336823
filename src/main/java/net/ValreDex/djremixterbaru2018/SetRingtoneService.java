/*
 * As an IntentService, it handles each start intent in turn on its worker thread. The item, its
 * asset folder and a RingtoneManager type arrive as extras named with PREFIX, and the type
 * defaults to ringtone. The media store row is inserted first and the bytes copied in afterwards,
 * so a failed copy deletes the row rather than leave an empty sound registered. The new sound
 * becomes the default only after the copy succeeds.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that kind of sound, registers it with the media store as that kind and sets it as the
 * default. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "net.ValreDex.djremixterbaru2018.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		try {
			// Any type other than ringtone or notification, TYPE_ALL for example, goes to the
			// alarms folder.
			String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
			// The text after the last slash, so "music/song.mp3" gives "song.mp3". A URL with no
			// slash gives lastIndexOf -1, so the whole URL is used.
			String name = item.url.substring(item.url.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file extension; an unknown extension gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// For the three known types exactly one flag is true; the sound is never flagged as
			// music.
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// The media store places the file in the shared folder; before Android 10 the app names the file.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				// The result is ignored because the folder may already exist.
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			} // if

			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			if (uri == null) {
				throw new IOException("not registered with the media store");
			} // if

			try {
				// copy closes the store's output stream itself.
				copy(item, folder, getContentResolver().openOutputStream(uri));
			} catch (IOException e) {
				getContentResolver().delete(uri, null, null);
				throw e;
			} // try

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT));
		} // try
	}

	/** Copies a bundled track from its asset folder, or a remote one from its URL, to out. */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		// out is closed in the outer finally, even when opening the input fails.
		try {
			// Asset paths get the folder prefix when one is given, for example "rock" + "/" +
			// "song.mp3".
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
					: new URL(item.url).openStream();

			try {
				byte[] buffer = new byte[8192];

				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				} // for
			} finally {
				in.close();
			} // try
		} finally {
			out.close();
		} // try
	}
}
