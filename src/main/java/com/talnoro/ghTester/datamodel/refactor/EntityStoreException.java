package com.talnoro.ghTester.datamodel.refactor;

/**
 * Thrown when an entity store operation names an entity or column wrongly, or when the stored data
 * cannot be read or written. The caller is expected to roll back the whole batch.
 */
public class EntityStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public EntityStoreException(String message) {
		super(message);
	}

	public EntityStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
