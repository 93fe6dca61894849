/*
 * Supplies the EventBus set in its field, or the default bus when none is set.
 */
package com.pelrelio.eventBus.util;

import com.pelrelio.eventBus.EventBus;

public class EventBusHolder {
    EventBus bus;

    EventBus getBus() {
        return bus == null ? EventBus.getDefault() : bus;
    }
}
