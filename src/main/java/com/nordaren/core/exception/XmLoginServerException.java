/*
 * Message-only checked exception; it extends Exception, so catching XmLoginBaseException does not
 * catch it.
 */
package com.nordaren.core.exception;

public class XmLoginServerException extends Exception {
    public XmLoginServerException(String message) {
        super(message);
    }
}
