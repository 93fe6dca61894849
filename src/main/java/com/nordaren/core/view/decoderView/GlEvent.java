package com.nordaren.core.view.decoderView;

/**
 * Surface life cycle reported to the object registered with RenderHolder.setSurfaceDelegate.
 */
public interface GlEvent {
    void onDestroyed(Object obj);

    void onPause(Object obj);

    void onResume(Object obj);
}
