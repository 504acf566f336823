/*
 * INSTANCE is built once, when Holder is first used, by Java class initialisation.
 */
package net.ValreDex.djremixterbaru2018;

/**
 * The singleton created at the end of AndromoApplication's start.
 */
public class StartupSingleton {

	public static class Holder {
		public static final StartupSingleton INSTANCE = new StartupSingleton();
	}
}
