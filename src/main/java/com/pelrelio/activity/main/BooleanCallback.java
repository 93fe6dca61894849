/*
 * Callback interface that hands one boolean result to onNewAlarm.
 */
package com.pelrelio.activity.main;

public interface BooleanCallback{
    public void onNewAlarm(boolean result);
}
