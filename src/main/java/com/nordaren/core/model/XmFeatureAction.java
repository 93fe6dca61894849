/*
 * Feature queries put to the device-type checkers; several checkers refuse some outright.
 */
package com.nordaren.core.model;

public enum XmFeatureAction {
    Feature_360union, Feature_FireSmart, Feature_PIR, Feature_PTZGuard, Feature_PTZTrack, Feature_PTZTrack_new,
    Feature_brightness, Feature_perspectLookup, Feature_perspectOverlooking, Feature_perspectSidelook
}
