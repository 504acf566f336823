/*
 * Runs each screen's playlist manager, an IntentService, one request at a time through its
 * onHandleIntent. Each run checks the last broadcast the request sent and the manager's static
 * current playlist. The manager class and its static getter and setter are found by reflection, so
 * the same tests cover all five screens. The tests cover loading a missing file, expanding the
 * screen's resource arrays, saving and then loading, and expanding with no current playlist.
 */
package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/** The jobs of the five playlist managers, started as their screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String[] SCREENS = {"Audio217712", "Audio218869", "Audio218874", "Audio218880", "Audio218882"};
	private static final String PREFIX = "net.ValreDex.djremixterbaru2018.";
	/**
	 * Prefix of the manager's extras, for example EXTRA + "FILENAME".
	 */
	private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();

	private static Class<?> manager(String screen) throws Exception {
		// For example, "Audio217712" resolves to
		// net.ValreDex.djremixterbaru2018.Audio217712_PlaylistManager.
		return Class.forName(PREFIX + screen + "_PlaylistManager");
	}

	private static Method method(Class<?> cls, String... names) throws Exception {
		// Returns the first declared method whose name matches any of the given names, so managers
		// using either naming scheme work.
		for (Method m : cls.getDeclaredMethods()) {
			for (String name : names) {
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		throw new NoSuchMethodException(names[0]);
	}

	static void setCurrent(String screen, Playlist playlist) throws Exception {
		// The accessors are static, so they are invoked with a null target.
		method(manager(screen), "setCurrentPlaylist", "setLoadedPlaylist").invoke(null, playlist);
	}

	static Playlist current(String screen) throws Exception {
		return (Playlist) method(manager(screen), "getCurrentPlaylist", "getLoadedPlaylist").invoke(null);
	}

	/** Runs one request through the manager's own worker method; returns the broadcast it sent last. */
	private Intent run(String screen, Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends IntentService> cls = (Class<? extends IntentService>) manager(screen);
		IntentService service = Robolectric.buildService(cls, intent).create().get();
		// Cleared before handling, so the last broadcast is the one this request sent; a request
		// that sends none makes sent.get throw.
		shadowOf(app).clearBroadcastIntents();
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private Intent action(String screen, String action, String filename) {
		// For example, "Audio217712" with "LOAD" gives the action
		// net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.action.LOAD.
		Intent intent = new Intent(PREFIX + screen + ".PlaylistManager.action." + action);
		return intent.putExtra(EXTRA + "FILENAME", filename);
	}

	private int array(String name) {
		// getIdentifier returns 0 when no array of that name exists.
		return app.getResources().getIdentifier(name, "array", app.getPackageName());
	}

	private Intent expand(String screen) {
		// EXPAND carries the playlist file name plus the four resource array ids that the screen's
		// tracks come from.
		return action(screen, "EXPAND", screen + "_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", array(screen + "_track_files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(screen + "_track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen + "_track_types"));
	}

	private static String broadcast(String screen, String name) {
		return PREFIX + screen + ".PlaylistManager.broadcast." + name;
	}

	private Playlist seed(String screen) {
		// A playlist with only an id and no tracks, used as the current playlist that expansion
		// fills in.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = screen + "/playlist";
		return builder.build();
	}

	@Test
	public void loadOfAMissingFileBroadcastsNotLoaded() throws Exception {
		for (String screen : SCREENS) {
			Intent sent = run(screen, action(screen, "LOAD", "missing.json"));
			assertEquals(screen, broadcast(screen, "PLAYLIST_NOT_LOADED"), sent.getAction());
			assertEquals(screen, "NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void expandBuildsTheScreensTracksAndBroadcastsExpanded() throws Exception {
		for (String screen : SCREENS) {
			// Expansion works on the current playlist, so one is seeded first.
			setCurrent(screen, seed(screen));
			Intent sent = run(screen, expand(screen));
			assertEquals(screen, broadcast(screen, "PLAYLIST_EXPANDED"), sent.getAction());
			Playlist expanded = current(screen);
			assertEquals(screen + "/playlist", expanded.id);
			assertEquals(screen, screen, expanded.folder);
			// Audio217712 has four tracks and the others two; the last track's URL is "track4.wav"
			// or "track2.wav".
			int tracks = screen.equals("Audio217712") ? 4 : 2;
			assertEquals(screen, tracks, expanded.size());
			assertEquals("track" + tracks + ".wav", expanded.getUrl(tracks - 1));
		}
	}

	@Test
	public void saveWritesTheFileAndALaterLoadGivesTheSameTracks() throws Exception {
		for (String screen : SCREENS) {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
			builder.id = screen + "/playlist";
			builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			Playlist saved = builder.withResources(app, array(screen + "_track_files"), array(screen + "_track_titles"),
					array(screen + "_track_descriptions"), array(screen + "_track_types")).build();
			// A non-zero index and a non-default repeat mode, so the reload below shows that both
			// were saved.
			saved.setCurrentIndex(1);
			setCurrent(screen, saved);

			Intent sent = run(screen, action(screen, "SAVE", screen + "_playlist.json"));
			assertEquals(screen, broadcast(screen, "PLAYLIST_SAVED"), sent.getAction());
			assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").isFile());

			// Cleared so that the playlist checked after loading can only have come from the saved
			// file.
			setCurrent(screen, null);
			sent = run(screen, action(screen, "LOAD", screen + "_playlist.json"));
			assertEquals(screen, broadcast(screen, "PLAYLIST_LOADED"), sent.getAction());
			Playlist loaded = current(screen);
			assertTrue(screen, loaded.matches(saved));
			assertEquals(1, loaded.getCurrentIndex());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals(saved.getItem(0).title, loaded.getItem(0).title);
		}
	}

	@Test
	public void expandWithNoCurrentPlaylistBroadcastsErrorExpanding() throws Exception {
		for (String screen : SCREENS) {
			// With no current playlist, EXPAND must broadcast ERROR with the status
			// ERROR_EXPANDING.
			setCurrent(screen, null);
			Intent sent = run(screen, expand(screen));
			assertEquals(screen, broadcast(screen, "ERROR"), sent.getAction());
			assertEquals(screen, "ERROR_EXPANDING", sent.getStringExtra(EXTRA + "STATUS"));
		}
	}
}
