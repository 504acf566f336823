/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.ValreDex.djremixterbaru2018;

import android.widget.Toast;

final class Audio218880$19
   implements Runnable
{
  final Audio218880 outer;

  Audio218880$19(Audio218880 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
