/*
 * Reads two switches from the default shared preferences through the application context, so any
 * component can check them without a Context argument. When no value is stored, caching is on and
 * auto download is off.
 */
package net.ValreDex.djremixterbaru2018;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's cache settings, kept in its default preferences: caching is on unless turned off,
 * and downloads that wait in the queue restart by themselves only when that is turned on.
 */
public class CacheSettings {

	/**
	 * These keys are package-visible so that other code in the package can read and write the same
	 * preferences.
	 */
	static final String CACHE_ENABLED = "cache_enabled";
	static final String AUTO_DOWNLOAD = "cache_auto_download";

	public static boolean isCacheEnabled() {
		return (preferences().getBoolean(CACHE_ENABLED, true));
	}

	public static boolean isAutoDownloadEnabled() {
		return (preferences().getBoolean(AUTO_DOWNLOAD, false));
	}

	private static SharedPreferences preferences() {
		return (PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()));
	}
}
