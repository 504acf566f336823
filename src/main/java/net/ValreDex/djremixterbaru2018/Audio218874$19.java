/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.ValreDex.djremixterbaru2018;

import android.widget.Toast;

final class Audio218874$19 implements Runnable
{
    final Audio218874 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio218874$19(Audio218874 activity)
    {
        this.activity = activity;
    }
}
