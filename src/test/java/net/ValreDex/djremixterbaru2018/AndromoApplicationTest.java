/*
 * Checks under Robolectric that the running application is an AndromoApplication and that its
 * onCreate has run. The test judges that by the private static "resources" field holding a value
 * once startup has finished.
 */
package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

	@Test
	public void appStartsAsAndromoApplicationAndRunsItsOnCreate() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		// The field is static, so it is read reflectively with a null target.
		java.lang.reflect.Field field = AndromoApplication.class.getDeclaredField("resources");
		field.setAccessible(true);
		assertNotNull("onCreate ran", field.get(null));
	}
}
