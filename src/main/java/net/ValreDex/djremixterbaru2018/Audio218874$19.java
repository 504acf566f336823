package net.ValreDex.djremixterbaru2018;

import android.widget.Toast;

final class Audio218874$19 implements Runnable
{
    final Audio218874 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio218874$19(Audio218874 audio)
    {
        activity = audio;
    }
}
