/*
 * Callback interface with a single no-argument onConfirm method.
 */
package com.pelrelio.activity.main;

public interface VoidCallback{
    public void onConfirm();
}
