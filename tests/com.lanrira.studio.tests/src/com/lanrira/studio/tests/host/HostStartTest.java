/*
 * Checks that the core bundle is installed and resolved in the test host, and that starting it
 * leaves it ACTIVE.
 */
package com.lanrira.studio.tests.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class HostStartTest {

	@Test
	public void coreBundleStartsInTheHost() throws Exception {
		Bundle core = Platform.getBundle("com.lanrira.studio.core");
		// A null bundle fails here, before start() could throw a NullPointerException.
		assertNotNull("com.lanrira.studio.core is not installed or not resolved", core);
		core.start();
		assertEquals(Bundle.ACTIVE, core.getState());
	}
}
