package com.pelrelio.holder;

/**
 * A device as screens read it; CameraItem is one.
 */
public interface DeviceHolder {
    boolean isOnline();
}
