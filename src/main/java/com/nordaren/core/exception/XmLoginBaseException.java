/*
 * Checked exception that carries only a message and extends Exception directly.
 */
package com.nordaren.core.exception;

public class XmLoginBaseException extends Exception {
    public XmLoginBaseException(String message) {
        super(message);
    }
}
