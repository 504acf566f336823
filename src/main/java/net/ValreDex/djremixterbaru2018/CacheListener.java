/*
 * Called by AudioCacheMap after it stores a new state, outside its lock.
 */
package net.ValreDex.djremixterbaru2018;

/**
 * Told when a cache entry's state changes.
 */
public interface CacheListener {
	void onStatusChanged(String fileName, CacheItem.CacheState cacheState);
}
