/*
 * Wraps an Android Surface with a released flag and an optional release callback. release() only
 * runs the callback and leaves the flag alone, so callers such as StreamRenderer call
 * setReleased(true) themselves afterwards.
 */
package com.nordaren.core.view.decoderView;

import android.view.Surface;

public class RenderSurface {

    private Surface surface;
    private boolean released;
    private ReleaseCallback releaseCallback;

    public RenderSurface(Surface s) {
        this.surface = s;
        this.released = false;
    }

    public Surface getSurface() {
        return surface;
    }

    public void setReleaseCallback(ReleaseCallback releaseCallback) {
        this.releaseCallback = releaseCallback;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        // Reads the field into a local once, so a setReleaseCallback(null) from another thread
        // cannot clear it between the null check and the call.
        ReleaseCallback callback = releaseCallback;
        if (callback != null)
            callback.onRelease();
    }

    public interface ReleaseCallback {
        void onRelease();
    }
}
