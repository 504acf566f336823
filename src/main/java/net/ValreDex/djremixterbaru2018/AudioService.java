package net.ValreDex.djremixterbaru2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service that every screen binds to and commands.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return (null);
	}
}
