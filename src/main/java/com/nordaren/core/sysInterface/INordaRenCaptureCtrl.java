/*
 * Takes a snapshot to path and fileName; the listener receives a String.
 */
package com.nordaren.core.sysInterface;

public interface INordaRenCaptureCtrl {
    boolean xmCapture(String path, String fileName, OnXmListener<String> listener);
}
