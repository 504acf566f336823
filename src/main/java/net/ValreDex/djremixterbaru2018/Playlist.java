/*
 * Keeps a screen's tracks in shown order (items), with a separate play order (order) that lists
 * indexes into items. currentIndex is an index into items, not a play position. previous and
 * advance convert between the two through position and orderedIndex and wrap at both ends; in
 * sequential mode the order list is bypassed and a position equals an index. PlaylistBuilder fills
 * a list from four parallel string arrays, and PlaylistExpander does the same while replacing
 * playlist entries with the lines of their M3U files. PlaylistStorage writes everything to a JSON
 * file and reads it back, including the order, the shuffled flag and the current index, by
 * touching the private fields directly.
 */
package net.ValreDex.djremixterbaru2018;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, in the order the screen shows them, with the current track and the
 * shuffle and repeat modes that previous and advance follow.
 */
public class Playlist {

	/**
	 * Only advance reads this: COMPLETED follows the repeat mode, while MANUAL always moves on.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum ExpandMode { AUTOMATIC }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The asset sub-folder of the bundled tracks: the first part of the id. */
	public String folder = "";
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * Assigning id directly leaves folder as it was; setId keeps the two in step.
	 */
	public String id;
	public String title;
	public String description;
	public String genre;
	public String category;
	public String author;
	public String artwork;
	public String album;
	public String extras;
	public String displayTitle;

	/**
	 * Shown order. getItem, currentIndex and the adapter all use indexes into this list.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The play order: positions into items. */
	private final List<Integer> order = new ArrayList<Integer>();
	/** Whether order is a random one, which a list in shuffle mode plays. */
	private boolean shuffled;
	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;

	private void setId(String id) {
		this.id = id;
		// The part before the first slash, and only if that slash is not the first character. For
		// example, "rock/main" gives "rock", while "/main" and "main" both give "".
		folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
	}

	private void add(AudioItem item) {
		// Keeps order a permutation of the item indexes. A new track comes last in play order,
		// even when the list is already shuffled.
		order.add(items.size());
		items.add(item);
	}

	/** Makes a new random play order; the shown order stays. */
	public void shuffle() {
		// Only order is permuted, so currentIndex still names the same track; only its play
		// position changes.
		Collections.shuffle(order);
		shuffled = true;
	}

	/** The play order; a list whose mode was set to shuffle without a new order gets one here. */
	private List<Integer> playOrder() {
		// Covers shuffleMode being set directly on the public field after the list was built in
		// sequential mode.
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
			shuffle();
		} // if

		return (order);
	}

	/** Whether other is this very list, whose order is then already the same. */
	public boolean hasSameOrder(Playlist other) {
		// Identity only; two equal but separate lists return false.
		return (other == this);
	}

	/** Whether other is the same logical playlist (the same id); false for null. */
	public boolean isSamePlaylist(Playlist other) {
		return (other != null && id != null && id.equals(other.id));
	}

	/** Whether o is this list or the same playlist with the same tracks in the same order. */
	public boolean matches(Object o) {
		if (o == this) {
			return (true);
		} // if

		// Id and size are checked before any track, and tracks are compared in shown order, not
		// play order.
		if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o) || ((Playlist) o).size() != size()) {
			return (false);
		} // if

		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(items.get(i), ((Playlist) o).items.get(i))) {
				return (false);
			} // if
		} // for

		return (true);
	}

	/**
	 * Called by the screens just before they compare the service's list with a new one. It has
	 * nothing to do: a manager's list reaches a screen through a broadcast, on the main thread.
	 */
	public static void syncState() {
	}

	public int size() {
		return (items.size());
	}

	public boolean isValidIndex(int index) {
		return (index >= 0 && index < items.size());
	}

	/** The track at index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return (isValidIndex(index) ? items.get(index) : null);
	}

	/** Makes index current; an invalid index means no current track. */
	public void setCurrentIndex(int index) {
		// For example, 5 on a three-track list gives -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** The current index, -1 for none. */
	public int getCurrentIndex() {
		return (currentIndex);
	}

	public AudioItem getCurrentItem() {
		return (getItem(currentIndex));
	}

	public boolean isCurrentIndex(int index) {
		// The -1 guard keeps "no track" from ever matching the "no current track" state.
		return (index != -1 && index == currentIndex);
	}

	/** The URL of the track at index, or null. */
	public String getUrl(int index) {
		AudioItem item = getItem(index);

		return (item != null ? item.url : null);
	}

	/** The index of the track, -1 when it is not in the list. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return (i);
			} // if
		} // for

		return (-1);
	}

	/** The index of the first track with this URL, -1 when there is none. */
	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins when a URL appears twice.
			if (items.get(i).url.equals(url)) {
				return (i);
			} // if
		} // for

		return (-1);
	}

	private int orderedIndex(int position) {
		int size = order.size();

		// Adding size before the modulo lets position -1 wrap around. With 3 tracks, -1 gives 2
		// and 3 gives 0. When shuffled with order [2,0,1], position 3 gives order[0], which is 2.
		return (shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get((position + size) % size) : (position + size) % size);
	}

	private int position() {
		// When shuffled with order [2,0,1] and currentIndex 0, the position is 1. When sequential,
		// the position is the index itself.
		return (shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(currentIndex) : currentIndex);
	}

	/** Moves to the track before the current one in play order, from the first to the last. */
	public void previous() {
		if (!items.isEmpty()) {
			// With no current track this goes to the last track in play order; from the first
			// position -1 wraps around to the last.
			currentIndex = orderedIndex(currentIndex == -1 ? -1 : position() - 1);
		} // if
	}

	/**
	 * Moves to the next track in play order. A completed track repeats when one track repeats; at
	 * the end of the list, a completed track starts the list again when all repeat, and else leaves
	 * no current track. Asked for by hand, the next track always follows, the first after the last.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return;
		} // if

		if (currentIndex == -1) {
			// With no current track, advance starts at the first play position, whatever the
			// reason or repeat mode.
			currentIndex = orderedIndex(0);
		} else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return;
		} else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF && position() == items.size() - 1) {
			// For example, 3 tracks with repeat off: completing position 2 ends playback with -1.
			// With ALL_TRACKS the else branch runs instead and wraps to 0.
			currentIndex = -1;
		} else {
			currentIndex = orderedIndex(position() + 1);
		} // if
	}

	/** Whether the screen's track list holds a playlist entry, which its manager expands. */
	public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
		// The files array only bounds the loop; its entries are never read.
		String[] files = context.getResources().getStringArray(trackFilesArrayRes);
		String[] types = context.getResources().getStringArray(trackTypesArrayRes);

		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.parse(types[i]) == TrackType.PLAYLIST) {
				return (true);
			} // if
		} // for

		return (false);
	}

	private static AudioItem newItem(String file, String title, String description, TrackType type) {
		AudioItem item = new AudioItem(file, type);
		item.title = title;
		item.description = description;

		return (item);
	}

	/**
	 * Builds a playlist: its id and modes, and the tracks of a screen's four arrays as they are.
	 */
	public static class PlaylistBuilder {

		public String id;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		private final Playlist playlist = new Playlist();

		public PlaylistBuilder(Context context) {
		}

		/** Adds one track for each entry of the four string arrays. */
		public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int trackTypes) {
			// The other three arrays need at least as many entries as files, because each is
			// indexed by the same i.
			String[] fileNames = context.getResources().getStringArray(files);
			String[] trackTitles = context.getResources().getStringArray(titles);
			String[] trackDescriptions = context.getResources().getStringArray(descriptions);
			String[] types = context.getResources().getStringArray(trackTypes);

			for (int i = 0; i < fileNames.length; i++) {
				playlist.add(newItem(fileNames[i], trackTitles[i], trackDescriptions[i], TrackType.parse(types[i])));
			} // for

			return (this);
		}

		public Playlist build() {
			// Each call to build works on the same Playlist instance, so calling it twice returns
			// the same object.
			playlist.setId(id);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// Shuffling here also sets shuffled, so playOrder won't shuffle the list a second
				// time.
				playlist.shuffle();
			} // if

			return (playlist);
		}
	}

	/**
	 * Builds a playlist from a screen's four arrays, replacing each playlist entry by the tracks
	 * its M3U file lists: a file in the playlist's asset folder, or a remote one by URL. Blocking;
	 * cancel may be called from any thread.
	 */
	public static class PlaylistExpander {

		public String description;
		public String genre;
		public String category;
		public String author;
		public String artwork;
		public String album;
		public String extras;
		public String title;

		private final String id;
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// PlaylistBuilder's constructor reads nothing from its context, so null is accepted.
			PlaylistBuilder builder = new PlaylistBuilder(null);
			builder.id = id;
			Playlist playlist = builder.playlist;
			// The id is set now, not at build, because readEntries needs the folder derived from
			// it.
			playlist.setId(id);
			running = true;

			try {
				// cancel is checked before each entry, and a cancelled run returns the tracks
				// added so far.
				for (int i = 0; i < files.length && !cancelled; i++) {
					TrackType type = TrackType.parse(trackTypes[i]);

					if (type == TrackType.PLAYLIST) {
						// The entries take the place of the playlist entry; an unreadable M3U file
						// adds none.
						for (AudioItem item : readEntries(playlist.folder, files[i], descriptions[i])) {
							playlist.add(item);
						} // for
					} else {
						playlist.add(newItem(files[i], titles[i], descriptions[i], type));
					} // if
				} // for
			} finally {
				// In finally, so even a run that throws ends with running false and done true, and
				// isPending turns false for good.
				running = false;
				done = true;
			} // try

			// The metadata is copied only on a normal return. The caller still has to call build()
			// on the returned builder to apply the id and modes.
			playlist.title = title;
			playlist.description = description;
			playlist.genre = genre;
			playlist.category = category;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.album = album;
			playlist.extras = extras;
			playlist.displayTitle = title;

			return (builder);
		}

		/** The tracks an M3U file lists; none when it cannot be read. */
		private List<AudioItem> readEntries(String folder, String file, String description) {
			List<AudioItem> entries = new ArrayList<AudioItem>();
			// Any "://" marks a remote file. Anything else is an asset path under the playlist's
			// folder.
			boolean remote = file.contains("://");

			try {
				// For example, folder "rock" with file "list.m3u" opens the asset "rock/list.m3u".
				InputStream in = remote ? new URL(file).openStream()
						: AndromoApplication.getAppContext().getAssets().open(folder.length() > 0 ? folder + "/" + file : file);

				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
					String entryTitle = null;

					// cancel is also checked for each line, so a long remote file can be stopped
					// partway through.
					for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
						line = line.trim();

						if (line.startsWith("#EXTINF:")) {
							// "#EXTINF:123,Song A" gives "Song A". With no comma, indexOf returns
							// -1, the +1 makes it 0, and the title becomes the whole trimmed line.
							entryTitle = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							TrackType type = line.contains("://") ? TrackType.FILE : TrackType.ASSET;
							// Without a preceding #EXTINF the path itself becomes the title. The
							// reset makes an #EXTINF title apply to the next entry only.
							entries.add(newItem(line, entryTitle != null ? entryTitle : line, description, type));
							entryTitle = null;
						} // if
					} // for
				} finally {
					in.close();
				} // try
			} catch (IOException e) {
				// On failure, the entries already parsed are still returned.
				e.printStackTrace();
			} // try

			return (entries);
		}

		/** Whether the expansion has not started yet. */
		public boolean isPending() {
			return (!running && !done);
		}

		public boolean isRunning() {
			return (running);
		}

		public boolean isCancelled() {
			return (cancelled);
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files, with the time it
	 * was saved. Setting state to CANCELLED from another thread stops a load or save.
	 */
	public static class PlaylistStorage {

		public enum StorageState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so that a CANCELLED written by another thread is seen by the read loops.
		 */
		public volatile StorageState state = StorageState.IDLE;
		/** When the loaded or saved copy was saved, in ms since the epoch. */
		public long savedAtMillis;

		private Playlist playlist;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			begin(StorageState.LOADING);

			try {
				FileInputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();

				try {
					byte[] buffer = new byte[8192];

					// The whole file is buffered in memory 8 KB at a time; a cancel stops reading
					// between chunks.
					for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
						bytes.write(buffer, 0, n);
					} // for
				} finally {
					in.close();
				} // try

				// A cancelled load parses nothing, so playlist and savedAtMillis keep their
				// earlier values.
				if (!isCancelled()) {
					JSONObject json = new JSONObject(bytes.toString("UTF-8"));
					savedAtMillis = json.getLong("savedAtMillis");
					playlist = fromJson(json);
				} // if
			} catch (IOException | JSONException e) {
				fail();
				// A JSONException is wrapped, so callers only have to catch IOException. The state
				// is set to FAILED before the rethrow unless it is already CANCELLED.
				throw (e instanceof IOException ? (IOException) e : new IOException(e));
			} // try

			end();
		}

		/** The playlist last loaded or saved. */
		public Playlist toPlaylist(Context context) {
			return (playlist);
		}

		public void save(Context context, String filename) throws IOException {
			begin(StorageState.SAVING);

			try {
				JSONObject json = toJson(playlist);

				if (!isCancelled()) {
					// The same timestamp goes into the field and into the file.
					savedAtMillis = System.currentTimeMillis();
					json.put("savedAtMillis", savedAtMillis);

					// MODE_PRIVATE replaces any earlier file with this name.
					FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

					try {
						out.write(json.toString().getBytes(StandardCharsets.UTF_8));
					} finally {
						out.close();
					} // try
				} // if
			} catch (IOException | JSONException e) {
				fail();
				throw (e instanceof IOException ? (IOException) e : new IOException(e));
			} // try

			end();
		}

		/**
		 * begin, end and fail never overwrite CANCELLED, so a cancel set by another thread
		 * survives until the call finishes.
		 */
		private synchronized void begin(StorageState next) {
			if (state != StorageState.CANCELLED) {
				state = next;
			} // if
		}

		private synchronized void end() {
			if (state != StorageState.CANCELLED) {
				state = StorageState.DONE;
			} // if
		}

		private synchronized void fail() {
			if (state != StorageState.CANCELLED) {
				state = StorageState.FAILED;
			} // if
		}

		public boolean isCancelled() {
			return (state == StorageState.CANCELLED);
		}

		public boolean hasFailed() {
			return (state == StorageState.FAILED);
		}

		public boolean isLoading() {
			return (state == StorageState.LOADING);
		}

		public boolean isSaving() {
			return (state == StorageState.SAVING);
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			// putOpt leaves out null values, and fromJson's optString(key, null) reads a missing
			// key back as null.
			json.putOpt("title", playlist.title);
			json.putOpt("description", playlist.description);
			json.putOpt("genre", playlist.genre);
			json.putOpt("category", playlist.category);
			json.putOpt("author", playlist.author);
			json.putOpt("artwork", playlist.artwork);
			json.putOpt("album", playlist.album);
			json.putOpt("extras", playlist.extras);
			json.putOpt("displayTitle", playlist.displayTitle);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			// The order is stored as it is, so a shuffled order and its current position survive a
			// reload.
			json.put("order", new JSONArray(playlist.order));
			json.put("shuffled", playlist.shuffled);

			JSONArray items = new JSONArray();

			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("url", item.url);
				entry.put("trackType", item.trackType.name());
				entry.putOpt("title", item.title);
				entry.putOpt("album", item.album);
				entry.putOpt("artist", item.artist);
				entry.putOpt("year", item.year);
				entry.putOpt("description", item.description);
				items.put(entry);
			} // for

			json.put("items", items);

			return (json);
		}

		private Playlist fromJson(JSONObject json) throws JSONException {
			Playlist result = new Playlist();
			result.setId(json.getString("id"));
			result.title = json.optString("title", null);
			result.description = json.optString("description", null);
			result.genre = json.optString("genre", null);
			result.category = json.optString("category", null);
			result.author = json.optString("author", null);
			result.artwork = json.optString("artwork", null);
			result.album = json.optString("album", null);
			result.extras = json.optString("extras", null);
			result.displayTitle = json.optString("displayTitle", null);
			result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));

			JSONArray items = json.getJSONArray("items");

			// A cancel during this loop leaves a list holding only the tracks read so far.
			for (int i = 0; i < items.length() && !isCancelled(); i++) {
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = newItem(entry.getString("url"), entry.optString("title", null),
						entry.optString("description", null), TrackType.valueOf(entry.getString("trackType")));
				item.album = entry.optString("album", null);
				item.artist = entry.optString("artist", null);
				item.year = entry.optString("year", null);
				result.items.add(item);
			} // for

			// Items are added directly rather than through add, so the order is taken from the
			// file instead of being rebuilt.
			JSONArray order = json.getJSONArray("order");

			for (int i = 0; i < order.length(); i++) {
				result.order.add(order.getInt(i));
			} // for

			// A file without "shuffled" loads as false, so playOrder shuffles again when the list
			// is in shuffle mode.
			result.shuffled = json.optBoolean("shuffled");

			// Set after the items are loaded so the validity check sees their count; a saved index
			// that is out of range loads as -1.
			result.setCurrentIndex(json.getInt("currentIndex"));

			return (result);
		}
	}
}
