/*
 * Runs the shared screen checks for Audio217712 with its playlist manager and the numbers 1 and 4.
 */
package net.ValreDex.djremixterbaru2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio217712Test extends ScreenTest<Audio217712> {

	public Audio217712Test() {
		super(Audio217712.class, Audio217712_PlaylistManager.class, 1, 4);
	}
}
