/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as context.
 */
package net.ValreDex.djremixterbaru2018;

import android.widget.Toast;

final class Audio218869$19 implements Runnable {
    final Audio218869 owner;

    Audio218869$19(Audio218869 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
