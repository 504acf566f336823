/*
 * Runs the shared screen checks for Audio218882 with its playlist manager and the numbers 5 and 2.
 */
package net.ValreDex.djremixterbaru2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio218882Test extends ScreenTest<Audio218882> {

	public Audio218882Test() {
		super(Audio218882.class, Audio218882_PlaylistManager.class, 5, 2);
	}
}
