package com.xm.logger_lib.appender;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.playlog.Action;

/**
 * Receives an action when it finishes or runs out of time.
 */
public interface Appender {
    void append(ActionType actionType, Action action);
}
