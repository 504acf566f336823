/*
 * Exercises AudioService commands under Robolectric's media player, where every source lasts 1000
 * ms and prepares at once, except one URL set up to throw. Each command clears the recorded
 * broadcasts and idles the main looper, so sent() sees only what that command caused. The tests
 * follow state and title broadcasts through play, pause, resume, wrap-around next and previous,
 * and stop. They also cover skipping and reporting unplayable tracks, and how the end of a track
 * moves on under each repeat mode.
 */
package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "net.ValreDex.djremixterbaru2018.";
	/**
	 * Port 9 is never contacted: setUp registers an IOException for this source, so setting it as
	 * a data source always fails.
	 */
	private static final String BAD_URL = "http://127.0.0.1:9/missing.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;

	@Before
	public void setUp() {
		// The stand-in decoder: every track lasts one second and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("not found"));
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/** Audio218874's two bundled tones, as its screen builds them, with an unplayable file between them. */
	private Playlist playlist() {
		// Index 0 "One", index 1 the failing "Bad", index 2 "Two".
		String[] files = {"track1.wav", BAD_URL, "track2.wav"};
		String[] titles = {"One", "Bad", "Two"};
		String[] types = {"ASSET", "FILE", "ASSET"};
		return new Playlist.PlaylistExpander("Audio218874/p", "P").addTracks(files, titles, titles, types).build();
	}

	private void command(String action, int index) {
		shadowOf(app).clearBroadcastIntents();
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects the named string extra from every broadcast whose action is P + "broadcast." +
	 * broadcast, in the order they were sent.
	 */
	private List<String> sent(String broadcast, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals(P + "broadcast." + broadcast)) {
				values.add(intent.getStringExtra(P + "extra." + extra));
			}
		}
		return values;
	}

	private void finishTrack() {
		shadowOf(app).clearBroadcastIntents();
		// Advances the looper clock 1100 ms, past the 1000 ms track length, so the completion
		// fires and the service picks the next track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playStartsTheTrackAndTellsItsStateAndTitle() {
		service.setPlaylist(playlist());
		command(service.getPlayAction(), 0);
		assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
		assertEquals(List.of("One"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals("One", service.getTitle());
		assertEquals(1000, service.getDuration());
		assertTrue(service.hasTrack());
	}

	@Test
	public void pauseResumeNextPreviousAndStop() {
		service.setPlaylist(playlist());
		command(service.getPlayAction(), 0);
		// Pause and the other non-play commands pass -1 as the index.
		command(service.getPauseAction(), -1);
		assertEquals(List.of("Paused"), sent("STATE_CHANGED", "STATE"));
		command(service.getPlayAction(), 0);
		assertEquals("a paused track resumes", List.of("Playing"), sent("STATE_CHANGED", "STATE"));

		// Going back from the first track wraps to the last one, "Two".
		command(service.getPreviousAction(), -1);
		assertEquals("Two", service.getCurrentItem().title);
		// And going forward from the last wraps back to the first, "One".
		command(service.getNextAction(), -1);
		assertEquals("One", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		command(service.getStopAction(), -1);
		assertEquals(List.of("Stopped"), sent("STATE_CHANGED", "STATE"));
		assertEquals(-1, service.getPosition());
		assertEquals(app.getString(R.string.no_track), service.getTitle());
	}

	@Test
	public void anUnplayableTrackIsReportedAndSkipped() {
		service.setPlaylist(playlist());
		command(service.getPlayAction(), 1);
		// The failure raises exactly one ERROR broadcast whose message starts with the track's
		// title, and play then moves on to index 2.
		assertEquals(1, sent("ERROR", "ERROR_MESSAGE").size());
		assertTrue(sent("ERROR", "ERROR_MESSAGE").get(0).startsWith("Bad"));
		assertEquals("Two", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// When no track can be played, the service stops first and reports the error last.
		String[] bad = {BAD_URL};
		// The bad URL doubles as the file, title and description of a one-track playlist of type
		// FILE.
		service.setPlaylist(new Playlist.PlaylistExpander("Audio218874/p", "P").addTracks(bad, bad, bad, new String[] {"FILE"}).build());
		command(service.getPlayAction(), 0);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(P + "broadcast.ERROR", sent.get(sent.size() - 1).getAction());
		assertTrue(service.isStopped());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		// Starts at "Two", the last track, so each finishTrack below is a track end at the end of
		// the list.
		command(service.getPlayAction(), 2);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK restarts the same track, going through Preparing and Playing again.
		finishTrack();
		assertEquals("Two", service.getCurrentItem().title);
		assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last track to the first.
		finishTrack();
		assertEquals("One", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		finishTrack();
		assertEquals("after One the bad track is skipped", "Two", service.getCurrentItem().title);
		// With repeat OFF, finishing the last track stops the service and resets the playlist's
		// current index to -1.
		finishTrack();
		assertTrue(service.isStopped());
		assertEquals(-1, playlist.getCurrentIndex());
	}
}
