/*
 * Turns a track time in milliseconds into minutes and zero-padded seconds: 125000 gives 125
 * seconds, shown as "2:05".
 */
package net.ValreDex.djremixterbaru2018;

import java.util.Locale;

/**
 * Formats a track time.
 */
public class TimeFormatter {

	/** "m:ss" for a time in milliseconds; a negative time counts as 0. */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;

		return (String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
	}
}
