/*
 * Checked exception that carries a message and the cause behind it.
 */
package com.brabeza;

public class ImportException extends Exception {
    public ImportException(final Throwable cause, final String message) {
        super(message, cause);
    }
}
