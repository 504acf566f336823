/*
 * Answers the one player setting the screens ask for; the context is never read.
 */
package net.ValreDex.djremixterbaru2018;

import android.content.Context;

/**
 * The player settings of the app.
 */
public class PodcastPreferences {

	/** The player type the screens hand to the player service; this app streams every track. */
	public static PlayerType getPlayerType(Context context) {
		return (PlayerType.STREAM);
	}
}
