package net.ValreDex.djremixterbaru2018;

import android.widget.Toast;

final class Audio218869$19 implements Runnable {
    final Audio218869 owner;

    Audio218869$19(Audio218869 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
