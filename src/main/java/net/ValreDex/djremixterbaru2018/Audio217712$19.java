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
		// Duration 1 is Toast.LENGTH_LONG, and dialog 3 is removed before the toast shows.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
