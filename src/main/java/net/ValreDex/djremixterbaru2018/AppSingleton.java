/*
 * Holds the single AppSingleton instance, which the JVM builds the first time Holder is touched.
 */
package net.ValreDex.djremixterbaru2018;

/**
 * The app-wide singleton, created when AndromoApplication starts.
 */
public class AppSingleton {

	public static class Holder {
		public static final AppSingleton INSTANCE = new AppSingleton();
	}
}
