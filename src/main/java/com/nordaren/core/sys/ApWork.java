package com.nordaren.core.sys;

/**
 * AP-mode cameras are bound by the app itself over the camera's hotspot, so this worker does
 * nothing.
 */
public class ApWork implements BindWorker {
    @Override
    public boolean start() {
        return false;
    }

    @Override
    public boolean enable() {
        return false;
    }

    @Override
    public boolean disable() {
        return false;
    }

    @Override
    public boolean stop() {
        return false;
    }

    @Override
    public boolean release() {
        return false;
    }
}
