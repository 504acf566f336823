/*
 * Checks that MainActivity shows the app-named toolbar, has no reachable parent, and lists the
 * five audio screens. Tapping each entry must start that screen's activity. A small Screen
 * activity whose parent name is set through a static field then checks Up navigation. Up starts
 * the parent with CLEAR_TOP when the parent class exists, and does nothing when it does not.
 */
package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheFivePlayersWithItsToolbarAndOpensTheOneTapped() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// findToolbar also asserts that the toolbar's title is the app_name string.
		assertSame(activity.findViewById(R.id.toolbar), findToolbar(activity));
		assertFalse("the start screen has no parent", activity.isParentReachable());

		ListView list = (ListView) activity.findViewById(R.id.list);
		String[] players = {"Audio217712", "Audio218869", "Audio218874", "Audio218880", "Audio218882"};
		assertEquals(players.length, list.getAdapter().getCount());

		for (int i = 0; i < players.length; i++) {
			// Each entry's label is the string resource named "<screen>_activity_title", looked up
			// by name at run time.
			assertEquals(activity.getString(activity.getResources().getIdentifier(players[i] + "_activity_title", "string",
					activity.getPackageName())), list.getAdapter().getItem(i));
			// Clicking entry i must start the activity class of the same name.
			shadowOf(list).performItemClick(i);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals("net.ValreDex.djremixterbaru2018." + players[i], started.getComponent().getClassName());
		}
	}

	private static Toolbar findToolbar(MainActivity activity) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		assertEquals(activity.getString(R.string.app_name), String.valueOf(toolbar.getTitle()));
		return toolbar;
	}

	/** A screen whose parent is the named class. */
	public static class Screen extends AndromoActivity {
		/**
		 * Static because Robolectric creates the activity itself; it must be set before
		 * buildActivity.
		 */
		static String parent;

		@Override
		protected void setContentView() {
			setContentView(R.layout.dashboard);
		}

		@Override
		public String[] getParentClassNamesArray() {
			return new String[] {parent};
		}

		@Override
		protected boolean isParentReachable() {
			return new ActivityHelper().isReachable(this, "material");
		}
	}

	private static Screen upFrom(String parent) {
		Screen.parent = parent;
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		// Selecting the home item is how the Up button is simulated.
		controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		return controller.get();
	}

	@Test
	public void upGoesToTheLauncherOnlyWhenItCanBeReached() {
		Screen screen = upFrom(MainActivity.class.getName());
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// Masked so that only the CLEAR_TOP bit is compared, whatever other flags are set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Screen orphan = upFrom("net.ValreDex.djremixterbaru2018.NoSuchActivity");
		assertNull(shadowOf(orphan).getNextStartedActivity());
		// An unknown parent neither starts anything nor finishes the screen.
		assertFalse(orphan.isFinishing());
	}
}
