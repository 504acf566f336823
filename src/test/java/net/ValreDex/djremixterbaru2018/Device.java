/*
 * Acts as the Android system for screen tests. It holds one AudioService and one
 * AudioCacheService, and makes binds to them return their binders. It runs every started service
 * in turn until nothing new is started. AsyncTasks run inline, and every track decodes as ten
 * seconds long. Tests call open or settle, then inspect started or startedOf to see which services
 * the app started.
 */
package net.ValreDex.djremixterbaru2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android system of the screen tests: it runs the services that the app starts and binds,
 * the app's background tasks in turn, and a decoder that plays every track for ten seconds.
 */
class Device {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Single instances: every start and bind to these classes reaches these same objects.
	 */
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
	/** The intents of the services started, in order, including the ones this device ran. */
	final List<Intent> started = new ArrayList<Intent>();

	Device() {
		// AsyncTasks run synchronously on the calling thread, so their results are ready when
		// settle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// A bind with this START action is answered with the audio service's binder; the cache
		// service binds by class alone.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("net.ValreDex.djremixterbaru2018.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
	}

	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		settle();
		return controller;
	}

	/** Runs what the app has started until nothing is left to run. */
	void settle() {
		// Bounded at 100 rounds, so an app that keeps starting services fails the test instead of
		// hanging it.
		for (int round = 0; round < 100; round++) {
			// Idling first lets posted main-thread work start more services before the queue is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			started.add(intent);
			run(intent);
		}
		throw new AssertionError("the app keeps starting services");
	}

	private void run(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (cls == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else if (cls == AudioCacheService.class && intent.getAction() != null) {
				cache.onStartCommand(intent, 0, 1);
			} else if (cls == AudioCacheService.class) {
				return; // a bind, which the device answers with the running service
			} else if (IntentService.class.isAssignableFrom(cls)) {
				@SuppressWarnings("unchecked")
				IntentService service = Robolectric.buildService((Class<? extends IntentService>) cls, intent).create().get();
				// onHandleIntent is protected, so it is invoked reflectively and runs
				// synchronously.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				@SuppressWarnings("unchecked")
				Service service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
				service.onStartCommand(intent, 0, 1);
			}
		} catch (Exception e) {
			// Any reflection or service failure fails the test, carrying the original exception as
			// its cause.
			throw new AssertionError(e);
		}
	}

	/** The services of a class that the app started. */
	List<Intent> startedOf(Class<?> cls) {
		// Matches on the component's class name, in start order.
		List<Intent> of = new ArrayList<Intent>();
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				of.add(intent);
			}
		}
		return of;
	}
}
