/*
 * An abstract dashboard activity base that adds list item click handling and declares no members.
 */
package net.ValreDex.djremixterbaru2018;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
