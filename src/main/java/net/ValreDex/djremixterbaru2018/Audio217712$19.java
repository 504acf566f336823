/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package net.ValreDex.djremixterbaru2018;

import android.widget.Toast;

final class Audio217712$19
		implements Runnable {
	
	final Audio217712 owner;
	
	Audio217712$19(Audio217712 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
