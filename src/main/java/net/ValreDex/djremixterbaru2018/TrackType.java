/*
 * Classifies a track entry, where a blank entry means a plain file.
 */
package net.ValreDex.djremixterbaru2018;

import java.util.Locale;

/**
 * What a track entry of a screen's track_types array is: a file bundled in the assets, a remote
 * file, a live stream, or a playlist (M3U) that expands into the tracks it lists.
 */
public enum TrackType {
	ASSET, FILE, STREAM, PLAYLIST;

	/** The type named in a track_types array entry; FILE when the entry names none. */
	public static TrackType parse(String name) {
		if (name == null || name.trim().length() == 0) {
			return (FILE);
		} // if

		// Trimmed and upper-cased, so " stream " gives STREAM; any other unknown name makes
		// valueOf throw IllegalArgumentException.
		return (valueOf(name.trim().toUpperCase(Locale.US)));
	}

	public boolean isLiveStream() {
		return (this == STREAM);
	}
}
