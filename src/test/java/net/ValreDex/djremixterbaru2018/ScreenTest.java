/*
 * Shared Robolectric tests for the player screens, run once for each subclass, which passes in the
 * screen's activity class, its playlist manager class, its launcher number and its track count.
 * Each test opens the screen through the Device helper and drives it with taps, menu items and
 * context-menu entries. It calls device.settle() after each step before checking the player state
 * on device.audio, the views, dialogs, toasts and the intents the app started. Expected titles
 * come from tone(), which follows the bundled titles "Tone <screen>.<track>", where tracks count
 * from 1 and list positions from 0.
 */
package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The jobs of a player screen, each from its start; each screen's test names its own screen.
 */
public abstract class ScreenTest<S extends AndromoActivity> {

	/**
	 * JUnit makes a new test instance for each test, so every test starts with a fresh Device.
	 */
	final Device device = new Device();
	private final Class<S> screenClass;
	private final Class<?> managerClass;
	private final String name;
	private final int number;
	private final int tracks;

	/**
	 * @param number the screen's place on the launcher, 1 to 5
	 * @param tracks how many tracks its playlist shows
	 */
	ScreenTest(Class<S> screenClass, Class<?> managerClass, int number, int tracks) {
		this.screenClass = screenClass;
		this.managerClass = managerClass;
		// The simple class name is also the screen's asset folder, the stem of its cache file and
		// part of its broadcast action names.
		this.name = screenClass.getSimpleName();
		this.number = number;
		this.tracks = tracks;
	}

	/**
	 * Screen 1, track 4 gives "Tone 1.4"; track 2 is the one at list position 1.
	 */
	private String tone(int track) {
		return "Tone " + number + "." + track;
	}

	private static View row(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out; the tests
		// only use positions 0 and 1.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * getText() returns a CharSequence, so it is turned into a String for comparison.
	 */
	private static String text(Activity screen, int id) {
		return String.valueOf(((TextView) screen.findViewById(id)).getText());
	}

	/** Long-presses a row and picks the context menu entry of the group. */
	private void pick(Activity screen, int position, int group) {
		// A context menu is built the way a long press would build it, and the first entry in the
		// given group is passed to the screen as if chosen; if no entry has that group, an
		// AssertionError is thrown.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				// Settling here lets the work the entry started finish before the caller checks
				// its effects.
				device.settle();
				return;
			}
		}
		throw new AssertionError("no entry of group " + group);
	}

	@Test
	public void openingShowsThePlaylistWithTheToolbarTitle() {
		S screen = device.open(screenClass).get();
		// The title, the adapter's track count and the last track's title all follow from the
		// constructor arguments.
		assertEquals("Playlist " + number, String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(tracks, list.getAdapter().getItemCount());
		assertEquals(tone(tracks), ((PlaylistAdapter<?>) list.getAdapter()).getItem(tracks - 1).title);
		// The first start of AudioCacheLoader must carry the file name "<name>_cache.dat" in its
		// FILENAME extra.
		assertEquals("its cache index is loaded", name + "_cache.dat",
				device.startedOf(AudioCacheLoader.class).get(0).getStringExtra("net.ValreDex.djremixterbaru2018.extra.FILENAME"));
	}

	@Test
	public void aTapOnARowPlaysThatTrack() {
		S screen = device.open(screenClass).get();
		// Position 1 is track 2, so the player, the title view and the activated row must all
		// point at "Tone <number>.2".
		row(screen, 1).performClick();
		device.settle();
		assertTrue(device.audio.isPlaying());
		assertEquals(tone(2), device.audio.getCurrentItem().title);
		assertEquals(tone(2), text(screen, R.id.track_title));
		assertTrue(row(screen, 1).isActivated());
	}

	/** Whether the label changes between two blinks of the current time. */
	private static boolean blinks(View label) {
		// The visibility is sampled twice, half a second of main-looper time apart; the result is
		// true if the two samples differ.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int first = label.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return label.getVisibility() != first;
	}

	@Test
	public void theControlsAndTheStopItemDoWhatTheyName() {
		S screen = device.open(screenClass).get();
		row(screen, 1).performClick();
		device.settle();
		screen.findViewById(R.id.pause).performClick();
		device.settle();
		assertTrue(device.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		assertTrue("the time blinks while paused", blinks(time));
		screen.findViewById(R.id.play).performClick();
		device.settle();
		assertTrue(device.audio.isPlaying());
		assertFalse("the time stays still while playing", blinks(time));
		assertEquals(View.VISIBLE, time.getVisibility());
		screen.findViewById(R.id.next).performClick();
		device.settle();
		// From track 2, next goes to track 3; on a two-track list, repeat is off and a manual
		// advance wraps round to track 1.
		assertEquals(tone(tracks == 2 ? 1 : 3), text(screen, R.id.track_title));
		// Two presses of previous then step back to track 2 and track 1; on a two-track list the
		// first press wraps from track 1 back to track 2.
		screen.findViewById(R.id.prev).performClick();
		device.settle();
		assertEquals(tone(2), device.audio.getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		device.settle();
		assertEquals(tone(1), device.audio.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, so the player seeks to 4000 ms and
		// the time label reads "0:04".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		device.settle();
		assertEquals(4000, device.audio.getPosition());
		assertEquals("0:04", text(screen, R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.stop);
		device.settle();
		assertTrue(device.audio.isStopped());
	}

	@Test
	public void shuffleAndRepeatChangeTheModesAndAreRememberedOnTheNextStart() {
		ActivityController<S> controller = device.open(screenClass);
		S screen = controller.get();
		// The first tap on each indicator turns shuffle on and sets repeat to the current song,
		// and each tap shows its own toast.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The menu item then sets repeat to all tracks, the last choice made, so that is the one
		// that must be remembered.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// The first screen is torn down completely, so the second one reads the modes from what
		// was stored, not from a live object.
		controller.pause().stop().destroy();

		S again = device.open(screenClass).get();
		// The options menu's checks are set in onPrepareOptionsMenu, so it is called by hand
		// before they are read.
		again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	/** Gives the second bundled track an artist and a title tag. */
	private void tagTrack2() throws Exception {
		// Every asset descriptor becomes the key "asset@<offset>", so tags registered under that
		// key are found when the app opens the asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The start offset places track2.wav inside the app's package and is what the key is built
		// from.
		long offset = device.app.getAssets().openFd(name + "/track2.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
	}

	@Test
	public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
		tagTrack2();
		S screen = device.open(screenClass).get();
		pick(screen, 1, 6);
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Two screens show the title tag: in place of the list's title, or under it after a blank line.
		String separator = System.getProperty("line.separator");
		// Audio218882 shows only the title tag, Audio218880 shows the list's title, a blank line
		// and the tag, and every other screen shows only the list's title.
		String title = screen instanceof Audio218882 ? "Sunrise"
				: screen instanceof Audio218880 ? tone(2) + separator + separator + "Sunrise" : tone(2);
		assertEquals(title, String.valueOf(((TextView) dialog.findViewById(R.id.title_text)).getText()));
		assertEquals("Ann", String.valueOf(((TextView) dialog.findViewById(R.id.artist_text)).getText()));
		// The track has no album tag, so the album line is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void trackInfoStillReadingWhenTheScreenTurnsIsShownOnTheNewScreen() throws Exception {
		tagTrack2();
		ActivityController<S> controller = device.open(screenClass);
		// Tasks started while this executor is in place are dropped, so the tag read is still
		// outstanding when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		pick(controller.get(), 1, 6);
		// Later tasks run at once on the calling thread, so any read the recreated screen starts
		// completes before the next check.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		// Android restores the waiting dialog (id 3 on every screen); Robolectric leaves that to the test.
		controller.get().showDialog(3);
		device.settle();
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Ann", String.valueOf(((TextView) dialog.findViewById(R.id.artist_text)).getText()));
	}

	@Test
	public void aReloadedListWithTheTracksMovedKeepsThePlayingTrack() throws Exception {
		S screen = device.open(screenClass).get();
		row(screen, 1).performClick();
		device.settle();
		Playlist old = device.audio.getPlaylist();
		int n = old.size();
		// The loop rotates the list so the last track comes first: for n = 3 the new order is old
		// 2, 0, 1, and the playing track, old index 1, moves to index 2; for n = 2 it moves to
		// index 0.
		String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			AudioItem item = old.getItem((i + n - 1) % n); // the last track first
			files[i] = item.url;
			titles[i] = item.title;
			descriptions[i] = item.description;
			types[i] = item.trackType.name();
		}
		Playlist reloaded = new Playlist.PlaylistExpander(old.id, old.title).addTracks(files, titles, descriptions, types).build();
		// The reloaded list is installed as the manager's current list, and the loaded broadcast
		// is sent as the manager would send it.
		PlaylistManagerTest.setCurrent(name, reloaded);
		device.app.sendBroadcast(new Intent("net.ValreDex.djremixterbaru2018." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
		device.settle();
		// The player must take up the new list object, and the current item must still be track 2
		// at its new position.
		assertSame(reloaded, device.audio.getPlaylist());
		assertEquals(tone(2), reloaded.getCurrentItem().title);
	}

	@Test
	public void stoppedBeforeThePlayerConnectsItUnbindsAndConnectsOnTheNextStart() {
		// The screen is created and started but not resumed, and it is stopped before settle(), so
		// the player never gets to connect first.
		ActivityController<S> controller = Robolectric.buildActivity(screenClass).create().start();
		controller.stop();
		device.settle();
		// After the stop no service connections remain; after restart and resume, two are bound.
		assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
		controller.restart().resume();
		device.settle();
		assertEquals(2, shadowOf(device.app).getBoundServiceConnections().size());
	}

	/** What the user chose on the system's write-settings screen. */
	private void writeSettings(int mode) {
		// The app-op mode is what the user's choice on the system screen sets.
		shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), device.app.getPackageName(), mode);
	}

	@Test
	public void setAsAlarmSoundGoesThroughThePermissionStepsAndStartsSetRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the write-settings op refused at first, the screen must go through the rationale
		// dialog and the settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		S screen = device.open(screenClass).get();
		pick(screen, 1, 3);

		// The rationale dialog opens the write-settings screen for this app.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		// The settings screen is opened for a result, with this app's package as its data.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// The op is allowed before the result comes back, so the screen finds the permission
		// granted when it checks.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		// Then the storage permission is asked for.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		device.settle();

		Intent set = device.startedOf(SetRingtoneService.class).get(0);
		String p = "net.ValreDex.djremixterbaru2018.SetRingtoneService.";
		// 4 is the value of RingtoneManager.TYPE_ALARM; the folder extra is the screen's name, and
		// position 1 is track2.wav.
		assertEquals(4, set.getIntExtra(p + "RINGTONE_TYPE", 0));
		assertEquals(name, set.getStringExtra(p + "AUDIO_FOLDER"));
		assertEquals("track2.wav", ((AudioItem) set.getParcelableExtra(p + "AUDIO_ITEM")).url);
	}

	@Test
	public void shareSendsTheListeningToText() {
		S screen = device.open(screenClass).get();
		pick(screen, 0, 4);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// Both a chooser wrapping the send intent and a bare send intent are accepted.
		Intent send = chooser.getAction().equals(Intent.ACTION_CHOOSER) ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + tone(1)));
	}

	@Test
	public void refreshGotoCurrentTrackShareAndUp() {
		S screen = device.open(screenClass).get();
		// Only this screen's playlist can be expanded, so only here does refresh send one more
		// start request to the manager while the list keeps its track count.
		if (screen.getClass() == Audio217712.class) {
			// Only this screen's playlist is expandable.
			int requests = device.startedOf(managerClass).size();
			shadowOf(screen).clickMenuItem(R.id.refresh);
			device.settle();
			assertEquals(requests + 1, device.startedOf(managerClass).size());
			assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		}

		// No track has been played yet, so going to the current track only shows a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.share);
		assertFalse(shadowOf(screen).getNextStartedActivity() == null);

		// The toolbar's up button starts MainActivity.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
