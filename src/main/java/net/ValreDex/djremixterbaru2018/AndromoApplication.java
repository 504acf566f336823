package net.ValreDex.djremixterbaru2018;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private static Resources resources;
	private static Context appContext;
	private a cache;

	/** The app's context, for the classes that have none of their own; null until onCreate runs. */
	static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex must install after the base context is attached and before classes from
		// secondary dex files are loaded.
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		cache = a.a;
		// These static fields stay null until onCreate runs.
		resources = getResources();
		appContext = getApplicationContext();
		// Touch the singletons so they are created at startup
		AppSingleton appSingleton = AppSingleton.Holder.INSTANCE;
		AdManager.init();
		StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;
	}
}
