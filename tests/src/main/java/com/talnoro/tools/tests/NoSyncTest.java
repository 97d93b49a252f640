package com.talnoro.tools.tests;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Job 4: with the no-sync token the application starts and does nothing more. */
public class NoSyncTest {

	@Test
	public void nothingIsCreatedOrOffered() throws Exception {
		Peer.expect("APP_STARTED"); //$NON-NLS-1$
		Thread.sleep(3000);
		assertEquals(0, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
		assertEquals(Integer.valueOf(1), Peer.ui(() -> {
			int visible = 0;
			for (Shell shell : Peer.display().getShells()) {
				visible += shell.isVisible() ? 1 : 0;
			}
			return visible;
		}));
	}
}
