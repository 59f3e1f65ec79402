package com.melnevo.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Checks that the plug-in bundle is installed, resolved and can be started in the workbench. */
class PluginBundleTest {

	/** Bundle com.melnevo.ide is present and becomes active (its activator runs without error). */
	@Test
	void pluginBundleIsActive() throws Exception {
		Bundle bundle = Platform.getBundle("com.melnevo.ide");
		assertNotNull(bundle, "bundle com.melnevo.ide is not installed or not resolved");
		bundle.start();
		assertEquals(Bundle.ACTIVE, bundle.getState());
	}
}
