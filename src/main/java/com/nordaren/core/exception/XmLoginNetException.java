/*
 * Checked exception with only a message; it extends Exception, not XmLoginBaseException, so
 * catching that type misses it.
 */
package com.nordaren.core.exception;

public class XmLoginNetException extends Exception {
    public XmLoginNetException(String message) {
        super(message);
    }
}
