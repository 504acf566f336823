/*
 * Keeps the download cache index as a map from URI to CacheItem, in insertion order. Any write
 * creates a missing entry on demand, reads fall back to the shared empty item, and a listener is
 * told after each status change. The map moves between components by Parcel and is stored as a
 * JSON array. Both formats write the same five fields per entry and rebuild entries through the
 * same entry helper, so order survives a reload. Most methods lock on the map itself.
 */
package net.ValreDex.djremixterbaru2018;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index, an entry per URI. Safe to use from several threads; a state change
 * is told to the listener.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

	/** The map that stands for no index loaded. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Called with the lock held, or on a map no other thread can see yet, as in fromJson and
	 * CREATOR; every setter goes through here, so writing to an unknown URI creates its entry.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);

		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		} // if

		return (item);
	}

	@Override
	public String getCacheDirectory() {
		return (new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath());
	}

	@Override
	public synchronized CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);

		// Unknown names get the shared empty item, so callers read NONE, size 0 and an empty path
		// without a null check.
		return (item != null ? item : CacheItem.empty());
	}

	@Override
	public synchronized void setSize(String fileName, int size) {
		entry(fileName).size = size;
	}

	@Override
	public void setSizeAndStatus(String fileName, int size, CacheItem.CacheState status) {
		// Size and status are stored under two separate locks, one after the other, so the
		// listener fires only after both are stored.
		setSize(fileName, size);
		setStatus(fileName, status);
	}

	@Override
	public synchronized void setPath(String fileName, String filePath) {
		entry(fileName).path = filePath;
	}

	@Override
	public void setStatus(String fileName, CacheItem.CacheState state) {
		CacheListener told;

		// The listener is copied inside the lock and called outside it, so the callback never runs
		// while the map's lock is held.
		synchronized (this) {
			entry(fileName).state = state;
			told = listener;
		} // synchronized

		if (told != null) {
			told.onStatusChanged(fileName, state);
		} // if
	}

	@Override
	public synchronized void setFlag(String fileName, boolean flag) {
		entry(fileName).cached = flag;
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized boolean contains(String uri) {
		return (items.containsKey(uri));
	}

	@Override
	public synchronized boolean isCached(String uri) {
		return (items.containsKey(uri) && items.get(uri).cached);
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String uri) {
		return (getItem(uri).state);
	}

	@Override
	public synchronized String getPath(String uri) {
		return (getItem(uri).path);
	}

	@Override
	public synchronized String getFileName(String uri) {
		return (new File(getPath(uri)).getName());
	}

	/** A path named after the URI's last part, made unique by the URI's hash. */
	@Override
	public String assignPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

		// The file name is the hex form of uri.hashCode(), an underscore, then the cleaned name,
		// so two URIs with the same last part get different names when their hashes differ.
		return (new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath());
	}

	/** The index as JSON, for the index file. */
	synchronized String toJson() throws JSONException {
		JSONArray entries = new JSONArray();

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			entries.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path).put("size", item.size)
					.put("state", item.state.name()).put("cached", item.cached));
		} // for

		return (entries.toString());
	}

	static AudioCacheMap fromJson(String json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONArray entries = new JSONArray(json);

		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			CacheItem item = map.entry(entry.getString("uri"));
			item.path = entry.getString("path");
			item.size = entry.getInt("size");
			// getString throws JSONException for a missing key and valueOf throws
			// IllegalArgumentException for an unknown state name; AudioCacheLoader reports both as
			// ERROR.
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.cached = entry.getBoolean("cached");
		} // for

		return (map);
	}

	@Override
	public int describeContents() {
		return (0);
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// The count goes first so createFromParcel knows how many five-field records follow; the
		// field order here must match the reader below.
		out.writeInt(items.size());

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeString(entry.getKey());
			out.writeString(entry.getValue().path);
			out.writeInt(entry.getValue().size);
			out.writeString(entry.getValue().state.name());
			out.writeInt(entry.getValue().cached ? 1 : 0);
		} // for
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();

			// Reads the count, then the records in the exact order writeToParcel wrote them;
			// cached travels as an int, where nonzero means true.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.size = in.readInt();
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.cached = in.readInt() != 0;
			} // for

			return (map);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return (new AudioCacheMap[size]);
		}
	};
}
