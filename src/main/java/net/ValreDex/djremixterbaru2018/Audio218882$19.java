package net.ValreDex.djremixterbaru2018;

import android.widget.Toast;

final class Audio218882$19 implements Runnable {
    final Audio218882 this$0;

    Audio218882$19(Audio218882 audio218882) {
        this.this$0 = audio218882;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast so the two never show together.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
