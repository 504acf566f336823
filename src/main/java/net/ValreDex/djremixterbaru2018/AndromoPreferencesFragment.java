/*
 * A preference fragment whose onCreatePreferences is declared final, so subclasses cannot override
 * it.
 */
package net.ValreDex.djremixterbaru2018;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {

	}
}
