package net.ValreDex.djremixterbaru2018;

import android.app.Application;

/**
 * Stand-in for the AirBop push-notification client's Application class, a service that is
 * not rebuilt here: a plain Application, so that AndromoApplication starts as before.
 */
public class AirBopApplication extends Application {
}
