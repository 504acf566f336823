/*
 * Runs the shared screen checks for Audio218869 with its playlist manager and the numbers 2 and 2.
 */
package net.ValreDex.djremixterbaru2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio218869Test extends ScreenTest<Audio218869> {

	public Audio218869Test() {
		super(Audio218869.class, Audio218869_PlaylistManager.class, 2, 2);
	}
}
