/*
 * Checked exception that ILanriraContext.load declares for context loading failures, carrying a
 * message and optionally the causing throwable.
 */
package com.lanrira.studio.core.system;

/**
 * Lanrira's Context loading exception
 */
public class ContextLoadingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContextLoadingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContextLoadingException(String message) {
        super(message);
    }

}
