/*
 * Loads GHMessages.properties and GHMessageIdentifiers.properties and checks every public field of
 * GHMessages. Each field must have a text, and holds "ID: text" when an identifier exists or the
 * bare text when it does not.
 */
package com.talnoro.tools.nls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;

/**
 * The shipped texts and the identifiers put in front of them.
 */
public class GHMessagesTest {

	private static Properties load(String name) throws Exception {
		Properties properties = new Properties();
		// The name resolves relative to GHMessages' package. A missing file gives a null stream,
		// which makes Properties.load throw.
		try (InputStream in = GHMessages.class.getResourceAsStream(name)) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	public void everyTextHasItsIdentifierInFront() throws Exception {
		Properties texts = load("GHMessages.properties");
		Properties identifiers = load("GHMessageIdentifiers.properties");

		// One fixed case, with identifier TTL0005, is checked before the general loop.
		assertEquals("TTL0005: " + texts.getProperty("OpenFileCommand_fileNotFound"),
				GHMessages.OpenFileCommand_fileNotFound);

		for (Field field : GHMessages.class.getFields()) {
			String id = identifiers.getProperty(field.getName());
			String text = texts.getProperty(field.getName());
			assertFalse("no text for " + field.getName(), text == null);
			assertEquals(id == null ? text : id + ": " + text, field.get(null));
		}
	}
}
