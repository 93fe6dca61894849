/*
 * Base for holders of type T, sharing a package-visible EventBusHolder.
 */
package com.pelrelio.eventBus.util;

public abstract class BaseHolder<T> {
    protected EventBusHolder holder;
}
