/*
 * A single value, STREAM, which PodcastPreferences always returns.
 */
package net.ValreDex.djremixterbaru2018;

/**
 * How the player service plays its tracks.
 */
public enum PlayerType {
	STREAM
}
