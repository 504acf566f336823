/*
 * Holds the mutable fields of one cache entry, which AudioCacheMap creates on demand and writes
 * under its lock. A fresh entry is in state NONE, has size 0 and an empty path, and is not marked
 * cached.
 */
package net.ValreDex.djremixterbaru2018;

/**
 * One entry of the download cache: where its file is, how much of it there is, what is happening
 * to it, and whether a complete copy is kept.
 */
public class CacheItem {

	public static enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	/** Whether a complete copy of the file is kept in the cache. */
	public boolean cached;
	public CacheState state = CacheState.NONE;
	public int size;
	public String path = "";

	/** The shared entry that stands for a file the cache does not know. */
	public static CacheItem empty() {
		return (EMPTY);
	}
}
