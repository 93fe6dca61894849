/*
 * Callback the dialogs here run when their cancel action is taken.
 */
package com.pelrelio.widget.dialog;

public interface CancelCallback {
    void onCancel();
}
