package net.ValreDex.djremixterbaru2018;

import android.widget.Toast;

final class Audio218880$19
   implements Runnable
{
  final Audio218880 outer;

  Audio218880$19(Audio218880 paramAudio218880)
  {
    this.outer = paramAudio218880;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG, so the message stays up for the long period.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
