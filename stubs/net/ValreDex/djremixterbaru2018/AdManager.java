package net.ValreDex.djremixterbaru2018;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: it loads no ads and leaves
 * the banner container as the layout has it.
 */
public class AdManager {

	public static void init() {
	}

	public static void loadBanner(Activity activity, LinearLayout container) {
	}

	public static void resume() {
	}
}
