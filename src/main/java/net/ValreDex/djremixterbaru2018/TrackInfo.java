/*
 * Holds a track's title, artist, album and year as plain public strings.
 */
package net.ValreDex.djremixterbaru2018;

/**
 * The tags of a track file.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
}
