/*
 * Fills the dashboard list with the five player titles and starts the matching player screen for
 * the tapped row. Titles are read from string resources when the content view is set.
 */
package net.ValreDex.djremixterbaru2018;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the five players and opens the one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {

	/**
	 * Parallel to PLAYER_TITLES: row i shows PLAYER_TITLES[i] and opens PLAYER_CLASSES[i]. A new
	 * player has to go into both arrays at the same index.
	 */
	private static final Class<?>[] PLAYER_CLASSES = {
		Audio217712.class, Audio218869.class, Audio218874.class, Audio218880.class, Audio218882.class
	};

	private static final int[] PLAYER_TITLES = {
		R.string.Audio217712_activity_title, R.string.Audio218869_activity_title, R.string.Audio218874_activity_title,
		R.string.Audio218880_activity_title, R.string.Audio218882_activity_title
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);

		String[] titles = new String[PLAYER_TITLES.length];

		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(PLAYER_TITLES[i]);
		} // for

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		// The activity is its own click listener, so a tap comes back to onItemClick below.
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is the row index, and rows were filled from PLAYER_TITLES in order, so it
		// indexes PLAYER_CLASSES directly.
		startActivity(new Intent(this, PLAYER_CLASSES[position]));
	}
}
