/*
 * Runs the shared screen checks for Audio218880 with its playlist manager and the numbers 4 and 2.
 */
package net.ValreDex.djremixterbaru2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio218880Test extends ScreenTest<Audio218880> {

	public Audio218880Test() {
		super(Audio218880.class, Audio218880_PlaylistManager.class, 4, 2);
	}
}
