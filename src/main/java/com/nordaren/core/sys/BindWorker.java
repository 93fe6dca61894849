package com.nordaren.core.sys;

/**
 * One bind mode run by BaseBinderManager. enable/disable resume and pause it, stop ends the
 * sending, release ends the search and frees the binder.
 */
public interface BindWorker {
    boolean start();

    boolean enable();

    boolean disable();

    boolean stop();

    boolean release();
}
