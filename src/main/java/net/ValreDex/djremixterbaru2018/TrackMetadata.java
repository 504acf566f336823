/*
 * Plain holder of the numbers and title that the status-page parser fills in. One shared all-zero
 * instance, with an empty title, stands for a lookup that failed.
 */
package net.ValreDex.djremixterbaru2018;

/**
 * What a live stream's server tells of it: whether it is on the air, its listeners, its bit rate
 * and the title being played.
 */
public class TrackMetadata {

	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Not 0 while the stream is on the air. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	/**
	 * Package-private, so only code in this package, such as the parser, sets it; it starts out
	 * empty, never null.
	 */
	String streamTitle = "";

	/** The one shared instance that stands for no metadata. */
	public static TrackMetadata empty() {
		return (EMPTY);
	}

	/** The title being played; empty when the server names none. */
	public String getStreamTitle() {
		return (streamTitle);
	}
}
