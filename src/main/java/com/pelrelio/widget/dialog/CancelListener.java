package com.pelrelio.widget.dialog;

/**
 * The name some callers give CancelCallback; accepted wherever a CancelCallback is.
 */
public interface CancelListener extends CancelCallback {
}
