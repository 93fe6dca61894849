/*
 * Java face of a native GL renderer. The constructor creates the native instance. Every other
 * member is a native method for surface events, frame drawing, texture id lookup, draw mode,
 * display settings, panorama position and listener registration.
 */
package com.nordaren.core.view.decoderView;

/**
 * Native GL renderer behind StreamRenderer and XmGlView. Draw calls run on the GL thread.
 */
public class XmGLNative {
    public XmGLNative(float glVersion) {
        create(glVersion);
    }

    /**
     * Called once from the constructor; its boolean result is not kept.
     */
    private native boolean create(float glVersion);

    public native void nativeDestory();

    public native void onSurfaceCreate(float glVersion);

    public native void onSurfaceChange(int width, int height);

    public native void onSurfaceDestory();

    public native void onBeforeDrawFrame();

    /**
     * Negative on failure.
     */
    public native int onDrawFrame(float glVersion);

    public native int getStreamTextureId(boolean rebuild);

    public native void rebuildYUVTextureId();

    public native int get2DTextureId();

    public native int getPanoTextureId();

    public native int getTimeTextureId();

    public native int getBorderTextureId();

    /**
     * 0 video texture, 1 2D image, 2 YUV from the soft decoder.
     */
    public native void setDrawMode(int mode);

    public native int getDrawMode();

    public native void setTimeboardDrawable(boolean drawable);

    /**
     * XmGlView.setPlayModel, switchModel and setDisplayModel all pass their model number here
     * unchanged.
     */
    public native void setDisplayModel(int model);

    public native void setScreenBand(boolean enable);

    public native void setViewOffset(int offset);

    public native void setPTZPanoEnable(boolean enable);

    /**
     * The pan and tilt values come back as strings and are returned unparsed by
     * XmGlView.getPanoPosiPan and getPanoPosiTilt.
     */
    public native String getPanoPosiPan();

    public native String getPanoPosiTilt();

    /**
     * The three listener setters hand the objects to native code, which calls them. XmGlView's
     * matching setters forward here.
     */
    public native void setOnGlModelEnableListener(OnGlModelEnableListener listener);

    public native void setOnGlRegionChangeListener(OnGlRegionChangeListener listener);

    public native void setOnImagePlayListener(OnImagePlayListener listener);
}
