/*
 * Each lookup obtains a one-entry TypedArray for a single attribute from the context's theme,
 * reads index 0 with a fallback and recycles the array before returning. Recycling matters because
 * TypedArrays are pooled. Colours fall back to -1 or to the caller's value, and resource ids fall
 * back to 0. wrapTheme layers another theme onto a context, so these lookups can read from that
 * theme.
 */
package net.ValreDex.djremixterbaru2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public class ThemeUtils {

	/** The colour of a theme attribute, -1 when the theme has none. */
	public static int resolveColor(Context context, int attr) {
		return (colorOf(context, attr, -1));
	}

	/** The resource id a theme attribute points at, 0 when the theme has none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int resId = values.getResourceId(0, 0);
		values.recycle();

		return (resId);
	}

	public static Context wrapTheme(Context context, int themeResId) {
		return (new ContextThemeWrapper(context, themeResId));
	}

	public static int getPrimaryTextColor(Context themed) {
		return (colorOf(themed, android.R.attr.textColorPrimary, -1));
	}

	public static int getSecondaryTextColor(Context themed, int fallback) {
		return (colorOf(themed, android.R.attr.textColorSecondary, fallback));
	}

	/**
	 * Shared by the colour getters, so every colour lookup recycles its array the same way.
	 */
	private static int colorOf(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, fallback);
		values.recycle();

		return (color);
	}
}
