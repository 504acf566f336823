/*
 * A single-method callback through which a finished tag lookup reports back.
 */
package net.ValreDex.djremixterbaru2018;

/**
 * Receives a track's tags on the UI thread: null when none were found.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
