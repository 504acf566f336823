/*
 * Runs the shared screen checks for Audio218874 with its playlist manager and the numbers 3 and 2.
 */
package net.ValreDex.djremixterbaru2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio218874Test extends ScreenTest<Audio218874> {

	public Audio218874Test() {
		super(Audio218874.class, Audio218874_PlaylistManager.class, 3, 2);
	}
}
