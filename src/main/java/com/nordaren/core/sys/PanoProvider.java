package com.nordaren.core.sys;

import com.nordaren.core.model.XmPanoEx;

/**
 * Source of the panorama parameters; loading them also hands them to the native side.
 */
public interface PanoProvider {
    XmPanoEx[] getPanoExs();

    void release();
}
