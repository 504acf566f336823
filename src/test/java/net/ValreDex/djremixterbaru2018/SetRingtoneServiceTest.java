/*
 * Drives SetRingtoneService.onHandleIntent directly with the extras a screen sends, on the test
 * thread. It checks what the service leaves behind: the bytes written to a media-store row, the
 * values of the insert, the default sound for the type, and the single broadcast it answers with.
 * setAsSound clears recorded broadcasts first, so the one-broadcast check sees only that call's
 * answer.
 */
package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String P = "net.ValreDex.djremixterbaru2018.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The service is created once per test instance and its onHandleIntent is called directly, so
	 * all work runs on the test thread.
	 */
	private final SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

	/** Sends the service what a screen sends it; returns the action of its answer. */
	private String setAsSound(String file, int type) {
		AudioItem item = new AudioItem(file, TrackType.ASSET);
		item.title = "Tone";
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", "Audio218880").putExtra(P + "RINGTONE_TYPE", type);
		shadowOf(app).clearBroadcastIntents();
		service.onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		return sent.get(0).getAction();
	}

	@Test
	public void eachTypeOfSoundPointsAtTheCopiedTrack() {
		// The three arrays run in parallel: entry i holds a sound type, the folder it is saved to
		// and the media-store flag it sets.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_ALARM};
		ShadowContentResolver resolver = shadowOf(service.getContentResolver());
		for (int i = 0; i < types.length; i++) {
			// The media store numbers its rows from 1.
			Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1 + i);
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			resolver.registerOutputStream(expected, copy);

			// i % 2 + 1 alternates the source between track1, track2 and track1.
			assertEquals(P + "RINGTONE_SET", setAsSound("track" + (i % 2 + 1) + ".wav", types[i]));
			assertEquals(8044, copy.size());
			assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			// Insert statements pile up across the loop, so entry i is the one this call made.
			ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
			assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			// Only the flag for this type may be true; the others must be false, and a missing
			// flag gives null, which fails the check.
			for (String flag : flags) {
				assertEquals(flag.equals(flags[i]), values.getAsBoolean(flag));
			}
		}
	}

	@Test
	public void aMissingAssetGivesError() {
		// An asset that is not bundled makes the service answer with its ERROR broadcast.
		assertEquals(P + "ERROR", setAsSound("missing.wav", RingtoneManager.TYPE_ALARM));
	}
}
