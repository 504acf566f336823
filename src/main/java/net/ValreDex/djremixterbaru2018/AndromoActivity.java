/*
 * Gives every screen the same start. The subclass sets its layout first. The layout's toolbar, if
 * there is one and it is enabled, then becomes the support action bar, with an Up arrow whenever
 * isParentReachable says so. An Up press builds an intent through ActivityHelper.parentIntent from
 * the class names the subclass returns, starts that parent with the screens above it cleared, and
 * finishes this screen. After creation the toolbar colour hook receives the theme's primary
 * colour. Subclasses steer all of this by overriding the small boolean and name getters.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content view, makes the layout's toolbar the action bar,
 * and navigates Up to the parent screen named by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity's parent screen can be reached: one of the class names it gives
	 * is an activity of this app other than itself.
	 */
	public static class ActivityHelper {

		public ActivityHelper() {
		}

		/**
		 * @param themeFamily the family of the parent's theme; every screen of this app is in the
		 *                    same one, so it does not narrow the search
		 */
		public boolean isReachable(Activity activity, String themeFamily) {
			// Reachable means parentIntent finds at least one candidate; themeFamily takes no part
			// in the answer.
			return (parentIntent(activity) != null);
		}

		/** An intent for the first declared parent activity, or null when there is none. */
		static Intent parentIntent(Activity activity) {
			// Only AndromoActivity subclasses declare parent class names, so any other activity
			// has no parent here.
			if (!(activity instanceof AndromoActivity)) {
				return (null);
			} // if

			// Names are tried in array order and the first one that resolves wins; an empty array,
			// the default, yields null.
			for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
				ComponentName parent = new ComponentName(activity, className);

				try {
					// getActivityInfo throws NameNotFoundException when the component is not
					// declared in this package, which is how an unknown name is rejected; the
					// returned info itself is not used.
					activity.getPackageManager().getActivityInfo(parent, 0);

					// A screen that names its own class as parent is passed over, so Up never
					// relaunches the same class.
					if (!className.equals(activity.getClass().getName())) {
						return (new Intent().setComponent(parent));
					} // if
				} catch (PackageManager.NameNotFoundException e) {
					// Not an activity of this app: try the next name.
				} // try
			} // for

			return (null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById below, because the toolbar lives in the layout this
		// inflates.
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);

			ActionBar actionBar = getSupportActionBar();
			// getSupportActionBar is non-null here because setSupportActionBar was just handed a
			// toolbar.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		} // if
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar takes the theme's primary colour; its text colour comes from the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP reuses an existing parent instance in the task and removes the screens
			// above it; finish closes this screen whether or not the parent was already beneath
			// it.
			startActivity(ActivityHelper.parentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();

			return (true);
		} // if

		return (super.onOptionsItemSelected(item));
	}

	/**
	 * Ends the screens' menu building.
	 *
	 * @param addCommonItems whether the app's common items are added; this app has none
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		// The inflater and addCommonItems are not used; the result is only the platform's answer
		// for the menu.
		return (super.onCreateOptionsMenu(menu));
	}

	protected void setToolbarTitle(int stringResId) {
		setTitle(stringResId);
	}

	/** Sets the screen's layout; called by onCreate before the toolbar is set up. */
	protected abstract void setContentView();

	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	public String[] getParentClassNamesArray() {
		// Screens that do not override this have no parents, so parentIntent returns null for
		// them.
		return (new String[0]);
	}

	protected boolean isDetailActivity() {
		return (false);
	}

	protected String getActivityTitleForAnalytics() {
		return (String.valueOf(getTitle()));
	}

	protected String getActivityTypeForAnalytics() {
		return (getClass().getSimpleName());
	}

	protected boolean isParentReachable() {
		return (false);
	}

	protected boolean isToolbarEnabled() {
		return (true);
	}

	/**
	 * Called once the toolbar colour is known.
	 *
	 * @param swatchColor the toolbar colour, -1 for none
	 * @param textColor   the colour of text on it, -1 for the toolbar theme's own
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}
}
