/*
 * Checks how CmdLineArgsParser reads PROJECT PATH PORT. validate succeeds only when three
 * positional arguments remain after the dash arguments are dropped. The getters return those three
 * in order, and a missing or non-numeric port gives -1 or an IllegalArgumentException.
 */
package com.talnoro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The tester's argument rules: three positional arguments PROJECT PATH PORT, with every argument
 * that starts with a dash dropped first.
 */
public class CmdLineArgsParserTest {

	@Test
	public void validateCountsOnlyPositionalArguments() {
		assertFalse(new CmdLineArgsParser(null).validate());
		// Dropping -clean and -consoleLog leaves only Proj and /p, two positionals, so validation
		// fails.
		assertFalse(new CmdLineArgsParser(new String[] { "-clean", "Proj", "/p", "-consoleLog" }).validate());

		// The -data option does not consume /p. Dropping only the dash arguments leaves Proj, /p,
		// 5000, so /p becomes the path.
		CmdLineArgsParser parser = new CmdLineArgsParser(new String[] { "-clean", "Proj", "-data", "/p", "5000" });
		assertTrue(parser.validate());
		assertEquals("Proj", parser.getProjectName());
		assertEquals("/p", parser.getProjectPath());
		assertEquals(5000, parser.getSocketPort());
	}

	@Test
	public void socketPortIsMissingOrRejected() {
		CmdLineArgsParser parser = new CmdLineArgsParser(new String[] { "Proj" });
		// With one positional, the path getter gives null and the port getter gives -1, and
		// neither throws.
		assertNull(parser.getProjectPath());
		assertEquals(-1, parser.getSocketPort());

		try {
			new CmdLineArgsParser(new String[] { "Proj", "/p", "80a" }).getSocketPort();
			fail("a non-numeric port is rejected");
		} catch (IllegalArgumentException expected) {
			// the port cannot be parsed
		}
	}
}
