/*
 * Both values come from app resources, not from a track: the accent colour through ThemeUtils with
 * -1 as its fallback, and the title from app_name.
 */
package net.ValreDex.djremixterbaru2018;

import android.content.Context;

/**
 * App-wide values the screens show when no track is playing.
 */
public class ResourceUtils {

	/** The theme's accent colour, -1 when it has none. */
	public static int getAccentColor(Context context) {
		return (ThemeUtils.resolveColor(context, R.attr.colorAccent));
	}

	/** The app's own title; every accent colour gives the same one. */
	public static String getDefaultTitle(Context context, int accentColor) {
		return (context.getString(R.string.app_name));
	}
}
