package net.ValreDex.djremixterbaru2018;

/**
 * Base of the start screen that lists the app's screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
