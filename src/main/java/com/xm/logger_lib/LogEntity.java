package com.xm.logger_lib;

/**
 * Actions that stream events are recorded into; each maps to the ActionType of the same name.
 */
public enum LogEntity {
    Realplay, Playback
}
