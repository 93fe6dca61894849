/*
 * Java side of a native decoder. The constructor registers this object as the native side's
 * surface query and the renderer as its frame-available listener, then creates the native
 * instance. Lifecycle calls forward to the matching native methods, with initDecode passing mode.
 * The native side then calls querySurface for an output Surface of a given size and validSurface
 * to confirm one.
 */
package com.nordaren.core.view.decoderView;

import android.view.Surface;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.decoder.DecoderConfig;
import com.nordaren.utils.log.LogUtil;

public class XmFFmpegDecoder implements XmSysDataDef.XmSurfaceQuery,DecoderConfig,DecoderLifecycle {
    private long mNativeInstance;
    private Renderer renderer;
    private RenderSurface surface;
    /**
     * Passed to the native init in initDecode() and reported by getDecodeMode().
     */
    private int mode = 2;
    /**
     * Size from the last querySurface call that chose a surface; a request with any other size
     * forces a new choice.
     */
    private int lastWidth,lastHeight;
    private boolean paused = false;

    public XmFFmpegDecoder(Renderer render){
        this.renderer = render;
        surface = null;
        // Both listeners are registered before create() runs, so they are already in place when
        // the native instance is built.
        setSurfaceQuery(this);
        setAvailableListener(render);
        mNativeInstance = 0;
        create();
    }
    private native boolean create();
    private native boolean setSurfaceQuery(XmSysDataDef.XmSurfaceQuery query);
    private native boolean setAvailableListener(XmSysDataDef.XmSurfaceAvailable available);
    private native boolean init(int mode);
    private native boolean start();
    private native boolean stop();
    private native boolean pause(boolean pause);
    private native boolean unit();
    public native boolean release();

    @Override
    public boolean initDecode() {
        return init(mode);
    }

    @Override
    public boolean startDecode() {
        return start();
    }

    @Override
    public boolean stopDecode() {
        return stop();
    }

    @Override
    public boolean pauseDecode(boolean pause) {
        LogUtil.error("LogFFMPEG", "======pause_decode:"+ pause);
        return pause(pause);
    }

    @Override
    public boolean unitDecode() {
        return unit();
    }

    @Override
    protected void finalize() throws Throwable {
        // When the object is collected, the native release runs after the superclass finalizer.
        super.finalize();
        release();
    }

    @Override
    public boolean decode(XmSysDataDef.XmPlayStreamInfo streamInfo) {
        // Accepts any streamInfo and returns true without passing it to native code.
        return true;
    }

    @Override
    public int getDecodeMode(){
        return mode;
    }

    @Override
    public Surface querySurface(int width, int height) {
        try {
            // A new surface is chosen when none is held, the held one is released or invalid, or
            // the size differs; for example, going from 1280x720 to 1920x1080 chooses again.
            if (surface == null || surface.isReleased() || surface.getSurface() == null || !surface.getSurface().isValid() || !(lastWidth == width && lastHeight== height)){
                // switch between the renderer's surfaces 1 and 2
                RenderSurface test = renderer.getSurface(1);
                int id = 1;
                if(test == surface)
                {
                    id = 2;
                    surface = renderer.getSurface(2);
                }else
                {
                    surface = test;
                }
                // Tells the renderer which surface id is now in use.
                renderer.switchTexture(6,id);
                lastWidth = width;
                lastHeight = height;
            }
            return surface.getSurface();
        }catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a NullPointerException when the renderer returns no
            // surface, results in a null Surface for the native caller.
            return null;
        }
    }
    @Override
    public void validSurface(Surface surface) {
        // Only the Surface currently held, compared by reference, triggers setStreamRenderEnabled(true).
        // Earlier surfaces are ignored.
        if (this.surface!=null && surface == this.surface.getSurface()) {
            renderer.setStreamRenderEnabled(true);
        }
    }
}
