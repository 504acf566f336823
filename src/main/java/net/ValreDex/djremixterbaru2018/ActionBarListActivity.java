/*
 * An abstract activity base that adds list item click handling and declares no members of its own.
 */
package net.ValreDex.djremixterbaru2018;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
