package com.talnoro.common;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Puts message identifiers in front of the texts of a messages class, e.g. "TTL0001: text".
 */
public final class GHMessageIdDecorator {

	private static final Logger LOGGER = Logger.getLogger(GHMessageIdDecorator.class.getName());

	private GHMessageIdDecorator() {
	}

	/**
	 * Decorates each public static field of the messages class whose name is a key of the bundle.
	 * Other fields stay as they are.
	 * 
	 * @param bundleName
	 *            The bundle of identifiers, keyed by field name
	 * @param messagesClass
	 *            The class whose fields already hold their texts
	 */
	public static void decorate(String bundleName, Class<?> messagesClass) {
		ResourceBundle identifiers = ResourceBundle.getBundle(bundleName, Locale.getDefault(),
				messagesClass.getClassLoader());
		for (Field field : messagesClass.getFields()) {
			if (identifiers.containsKey(field.getName())) {
				try {
					field.set(null, identifiers.getString(field.getName()) + ": " + field.get(null)); //$NON-NLS-1$
				} catch (IllegalAccessException e) {
					LOGGER.log(Level.WARNING, e.getMessage(), e);
				}
			}
		}
	}
}
