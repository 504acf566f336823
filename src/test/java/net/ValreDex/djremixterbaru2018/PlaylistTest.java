/*
 * Exercises Playlist under Robolectric: building lists with PlaylistExpander, stepping through
 * them by repeat and shuffle mode, looking tracks up by index, URL and AudioItem, saving and
 * reloading them with PlaylistStorage, and showing them in a RecyclerView through PlaylistAdapter.
 * The helper playlist(n) builds an n-track list of bundled assets named a.wav onward. The helper
 * played() rewinds a list and advances it by hand once per track to read the order it plays in.
 * Each test builds its own lists, so the only thing carried between steps is what a test saves to
 * app storage and reads back itself.
 */
package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/** A playlist of bundled tracks a.wav, b.wav, ... */
	private static Playlist playlist(int tracks) {
		// The same array later fills each track's URL, title and description, so a track's name
		// stands for all three.
		String[] files = new String[tracks];
		String[] types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			// The char arithmetic steps through the alphabet: for i = 2 it gives 'c', so the file
			// is "c.wav", and for i = 11 it gives "l.wav".
			files[i] = (char) ('a' + i) + ".wav";
			types[i] = "ASSET";
		}
		// The first two expander arguments are the list's id and title; every list built here
		// shares them, which matters for isSamePlaylist below.
		return new Playlist.PlaylistExpander("Audio217712/test", "Test").addTracks(files, files, files, types).build();
	}

	/** The tracks that advancing from the start of the list plays, in turn. */
	private static List<Integer> played(Playlist playlist) {
		List<Integer> played = new ArrayList<Integer>();
		// Index -1 puts the list before its first track, so the first advance lands on whichever
		// track the mode plays first, index 0 when not shuffled.
		playlist.setCurrentIndex(-1);
		for (int i = 0; i < playlist.size(); i++) {
			// MANUAL is used because a manual advance always moves on, even where a COMPLETED
			// advance would hold or stop, as the repeat test shows.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			played.add(playlist.getCurrentIndex());
		}
		return played;
	}

	@Test
	public void aListSetToShuffleVisitsEveryTrackOnceInARandomOrderThatSavingKeeps() throws Exception {
		// The screens set the mode directly on a list that the playlist manager hands over.
		Playlist playlist = playlist(12);
		// The mode is a plain field, so no method call stands between setting it and the first
		// advance that uses it.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> order = played(playlist);
		// Twelve distinct indexes from twelve advances means no track is played twice or skipped.
		assertEquals(12, new HashSet<Integer>(order).size());
		// A fresh unshuffled list plays 0 to 11 in order; a shuffle fails this only if it comes
		// out in that same order, about one chance in 12! (479001600).
		assertNotEquals(played(playlist(12)), order);
		// Shuffling changes only the play order, not where tracks are stored, so index 11 still
		// holds "l.wav".
		assertEquals("a.wav", playlist.getUrl(0));
		assertEquals("l.wav", playlist.getUrl(11));

		// The shuffled list is written to app storage and read back with a new storage object, so
		// the play order must travel through the saved file.
		new Playlist.PlaylistStorage(playlist).save(RuntimeEnvironment.getApplication(), "shuffled.json");
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(RuntimeEnvironment.getApplication(), "shuffled.json");
		assertEquals(order, played(storage.toPlaylist(RuntimeEnvironment.getApplication())));
	}

	@Test
	public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		// From the last of three tracks, a completed track with repeat OFF leaves no current
		// track, shown as -1.
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals("no repeat: the list ends", -1, playlist.getCurrentIndex());

		playlist.setCurrentIndex(2);
		// ALL_TRACKS wraps a completed last track (index 2) round to index 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK holds index 0 when a track completes, but a manual advance still goes on to
		// index 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals("by hand the next track follows", 1, playlist.getCurrentIndex());

		// With repeat OFF a manual advance still wraps from 2 to 0, and previous() from 0 wraps
		// back to 2.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void indexLookupsAndComparisons() {
		Playlist playlist = playlist(3);
		// Indexes outside 0 to size-1 give null, and a new list has no current item until an index
		// is set.
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(3));
		assertNull(playlist.getCurrentItem());
		assertEquals(1, playlist.indexOf("b.wav"));
		assertEquals(-1, playlist.indexOf("z.wav"));
		// An AudioItem matches only when both URL and track type agree, so the FILE copy of
		// "c.wav" is not found.
		assertEquals(2, playlist.indexOf(new AudioItem("c.wav", TrackType.ASSET)));
		assertEquals(-1, playlist.indexOf(new AudioItem("c.wav", TrackType.FILE)));
		// Index 7 is past the end of three tracks; asking about -1 afterwards must still give
		// false.
		playlist.setCurrentIndex(7);
		assertFalse(playlist.isCurrentIndex(-1));
		playlist.setCurrentIndex(1);
		assertTrue(playlist.isCurrentIndex(1));

		Playlist other = playlist(2);
		// A two-track and a three-track list with the same id and title count as the same
		// playlist, but matches() needs the same tracks, so only a three-track copy matches.
		assertTrue(playlist.isSamePlaylist(other));
		assertFalse(playlist.isSamePlaylist(null));
		assertFalse(playlist.matches(other));
		assertTrue(playlist.matches(playlist(3)));
		// hasSameOrder is false here even for two lists built the same way.
		assertFalse(playlist.hasSameOrder(playlist(3)));
		assertTrue(AudioItem.areSame(null, null));
		assertFalse(AudioItem.areSame(null, playlist.getItem(0)));
	}

	@Test
	public void expansionReadsTheBundledListAndStopsWhenCancelled() {
		// One bundled track and two entries of type PLAYLIST, one of which names a list file that
		// does not exist.
		String[] files = {"track1.wav", "more.m3u", "missing.m3u"};
		String[] types = {"ASSET", "PLAYLIST", "PLAYLIST"};
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio217712/x", "X");
		// A new expander is pending; build() runs it to the end before returning, so afterwards it
		// is neither pending nor running.
		assertTrue(expander.isPending());
		Playlist expanded = expander.addTracks(files, files, files, types).build();
		assertFalse(expander.isPending() || expander.isRunning());
		// Three tracks come out, and the third takes its title "Tone 1.4" from the bundled list
		// file.
		assertEquals(3, expanded.size());
		assertEquals("Tone 1.4", expanded.getItem(2).title);
		// isExpandable reads a screen's track-type and track-file arrays; one screen's resources
		// give true and another's give false.
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio217712_track_types,
				R.array.Audio217712_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio218869_track_types,
				R.array.Audio218869_track_files));

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio217712/x", "X");
		// Cancelling before build() makes the expander produce an empty list and report itself
		// cancelled.
		cancelled.cancel();
		assertEquals(0, cancelled.addTracks(files, files, files, types).build().size());
		assertTrue(cancelled.isCancelled());
	}

	@Test
	public void storageReportsAMissingFileAndACancelledLoad() throws Exception {
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		// The throw inside the try fails the test if load() returns normally instead of throwing
		// FileNotFoundException.
		try {
			storage.load(RuntimeEnvironment.getApplication(), "none.json");
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
			assertTrue(storage.hasFailed());
		}

		new Playlist.PlaylistStorage(playlist(2)).save(RuntimeEnvironment.getApplication(), "two.json");
		Playlist.PlaylistStorage cancelled = new Playlist.PlaylistStorage();
		// The state field is set to CANCELLED before load(), so the load leaves no playlist behind
		// and toPlaylist() returns null even though the file exists.
		cancelled.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		cancelled.load(RuntimeEnvironment.getApplication(), "two.json");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.toPlaylist(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void adapterRowsPassTapsAndLongPressesOn() {
		// A real activity is needed so the RecyclerView can inflate and lay out its rows.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One-element arrays let the anonymous listeners record the position they were given; -1
		// means not called.
		final int[] tapped = {-1};
		final int[] menuFor = {-1};
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(1);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// The adapter takes the tap listener, the context-menu listener, the playlist it shows and
		// the row layout to inflate.
		list.setAdapter(new PlaylistAdapter<AudioItem>(activity, new PlaylistAdapter.ItemClickListener() {
			public void onItemClick(int position) {
				tapped[0] = position;
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			public void buildItemContextMenu(ContextMenu menu, int position) {
				menuFor[0] = position;
			}
		}, playlist, R.layout.audio_list_row_audio217712));
		activity.setContentView(list);
		// Measuring and laying out by hand makes the RecyclerView bind its rows; 480 by 800 pixels
		// is room for all three.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(3, list.getChildCount());
		// Only the row of the current track, index 1, is shown as activated.
		assertTrue(list.getChildAt(1).isActivated());
		assertFalse(list.getChildAt(2).isActivated());
		// A click on row 2 and a long press on row 0 reach the listeners with those row positions.
		list.getChildAt(2).performClick();
		assertEquals(2, tapped[0]);
		list.getChildAt(0).performLongClick();
		assertEquals(0, menuFor[0]);
	}
}
