/*
 * Records one event into the tracked action named like the given entity.
 */
package com.xm.logger_lib;

public class XmLoggerManager {
    public static void record(LogEntity entity, OnlyOnceInfo info) {
        ActionTracker.updateAction(ActionType.valueOf(entity.name()), info);
    }
}
