/*
 * Kinds of actions the tracker knows; LogEntity names map onto some of these.
 */
package com.xm.logger_lib;

public enum ActionType {
    Init, Login, Realplay, Playback, CloudPlayback, AddDev
}
