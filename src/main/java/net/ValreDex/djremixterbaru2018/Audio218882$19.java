/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.ValreDex.djremixterbaru2018;

import android.widget.Toast;

final class Audio218882$19 implements Runnable {
    final Audio218882 owner;

    Audio218882$19(Audio218882 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
