/*
 * Gives a decoder the renderer, prepares fresh video surfaces, and registers the object that hears
 * surface life-cycle events.
 */
package com.nordaren.core.view.decoderView;

public interface RenderHolder {
    void prepare();

    Renderer getRender();

    void setSurfaceDelegate(GlEvent event, Object obj);
}
