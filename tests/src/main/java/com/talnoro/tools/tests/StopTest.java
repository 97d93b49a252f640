package com.talnoro.tools.tests;

import org.junit.Test;

/** Job 9: STOP closes the application, which says so on its way out. */
public class StopTest {

	@Test
	public void stopClosesTheWorkbenchAndTheClosingMessageGoesOut() throws Exception {
		Peer.send("STOP"); //$NON-NLS-1$
		Peer.expect("CLOSING"); //$NON-NLS-1$
	}
}
