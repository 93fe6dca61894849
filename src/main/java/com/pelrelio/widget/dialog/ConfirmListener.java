package com.pelrelio.widget.dialog;

/**
 * Called when a dialog's confirm button is pressed.
 */
public interface ConfirmListener {
    void onConfirm();
}
