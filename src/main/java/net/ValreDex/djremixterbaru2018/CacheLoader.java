/*
 * The view of the cache index that AudioCacheMap implements. Its setters create entries as needed,
 * while its getters fall back to an empty entry for unknown URIs.
 */
package net.ValreDex.djremixterbaru2018;

/**
 * The download cache's index: an entry per remote file, by its URI.
 */
public interface CacheLoader {

	/** The folder that holds the cached files. */
	String getCacheDirectory();

	/** The entry for a URI, CacheItem.empty() when there is none. */
	CacheItem getItem(String fileName);

	void setSize(String fileName, int size);

	void setSizeAndStatus(String fileName, int size, CacheItem.CacheState status);

	void setPath(String fileName, String filePath);

	void setStatus(String fileName, CacheItem.CacheState state);

	void setFlag(String fileName, boolean flag);

	void setListener(CacheListener listener);

	boolean contains(String uri);

	/** Whether a complete copy of the URI's file is kept. */
	boolean isCached(String uri);

	CacheItem.CacheState getStatus(String uri);

	/** The path of the URI's file, "" when it has none. */
	String getPath(String uri);

	/**
	 * The last part of the path that getPath returns.
	 */
	String getFileName(String uri);

	/** A new path in the cache folder for the URI's file. */
	String assignPath(String uri);
}
