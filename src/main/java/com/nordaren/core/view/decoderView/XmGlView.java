/*
 * GLSurfaceView that serves as both display view and render holder for the decoders. Drawing is
 * delegated to a StreamRenderer, and display-model, screen-band, panorama and region settings are
 * passed to that renderer's native renderer. A single GlEvent delegate hears resume, pause and
 * destroy. Touch drags are turned into relative PTZ moves when a PTZ listener is set.
 */
package com.nordaren.core.view.decoderView;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.nordaren.core.model.Xm3DPoint;
import com.nordaren.core.sysInterface.OnPtzPositionListener;

/**
 * GL display view: StreamRenderer draws the decoded video or picture, the native renderer applies
 * display model, screen band and panorama settings.
 */
public class XmGlView extends GLSurfaceView implements DecoderView, RenderHolder {
    private final StreamRenderer renderer;
    private GlEvent surfaceDelegate;
    private Object delegateObj;
    private OnPtzCtrlListener ptzCtrlListener;
    private float downX, downY;

    public XmGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView requires the client version to be set before setRenderer; calling it
        // afterwards throws.
        setEGLContextClientVersion(2);
        // The renderer gets this view as its holder, so it can reach the view.
        renderer = new StreamRenderer(context, this);
        setRenderer(renderer);
    }

    @Override
    public RenderHolder getRenderHoler() {
        // The view is its own RenderHolder.
        return this;
    }

    @Override
    public com.nordaren.core.view.decoderView.Renderer getRender() {
        return renderer;
    }

    /**
     * Gives a new decoder fresh video surfaces.
     */
    @Override
    public void prepare() {
        // false asks for a rebuild without forcing it.
        renderer.rebuildTextureSurface(false);
    }

    @Override
    public void setSurfaceDelegate(GlEvent event, Object obj) {
        surfaceDelegate = event;
        delegateObj = obj;
    }

    @Override
    public void onResume() {
        // super.onResume restarts the GL thread before the renderer and the delegate resume.
        // onPause runs the same steps in reverse.
        super.onResume();
        renderer.resume();
        if (surfaceDelegate != null) {
            surfaceDelegate.onResume(delegateObj);
        }
    }

    @Override
    public void onPause() {
        // The delegate is paused first and the GL thread last, so the delegate stops while drawing
        // is still possible.
        if (surfaceDelegate != null) {
            surfaceDelegate.onPause(delegateObj);
        }
        renderer.pause();
        super.onPause();
    }

    @Override
    public void setOnPtzCtrlListener(OnPtzCtrlListener listener) {
        ptzCtrlListener = listener;
    }

    @Override
    public void setOnPtzPositionListener(OnPtzPositionListener listener) {
    }

    @Override
    public void setOnGLModelEnableListener(OnGlModelEnableListener listener) {
        // The listeners and settings below go to the native renderer, which calls the listeners
        // back.
        renderer.nativeRenderer.setOnGlModelEnableListener(listener);
    }

    @Override
    public void setOnGlRegionChangeListener(OnGlRegionChangeListener listener) {
        renderer.nativeRenderer.setOnGlRegionChangeListener(listener);
    }

    public void setOnPtzPlayListener(OnImagePlayListener listener) {
        renderer.nativeRenderer.setOnImagePlayListener(listener);
    }

    @Override
    public void setPTZPanoEnable(boolean enable) {
        renderer.nativeRenderer.setPTZPanoEnable(enable);
    }

    @Override
    public String getPanoPosiPan() {
        return renderer.nativeRenderer.getPanoPosiPan();
    }

    @Override
    public String getPanoPosiTilt() {
        return renderer.nativeRenderer.getPanoPosiTilt();
    }

    @Override
    public boolean setPlayModel(int model) {
        // Always returns true; the model is not checked here.
        renderer.nativeRenderer.setDisplayModel(model);
        return true;
    }

    /**
     * switchModel and setDisplayModel are aliases of setPlayModel.
     */
    public void switchModel(int model) {
        setPlayModel(model);
    }

    public void setDisplayModel(int model) {
        setPlayModel(model);
    }

    @Override
    public void setScreenBand(boolean enable) {
        renderer.nativeRenderer.setScreenBand(enable);
    }

    @Override
    public boolean setViewOffset(int offset) {
        renderer.nativeRenderer.setViewOffset(offset);
        return true;
    }

    public void clearScreen() {
        // requestClear's result is dropped, and clearImg is an alias of this method.
        renderer.requestClear();
    }

    public void clearImg() {
        clearScreen();
    }

    /**
     * Uninitialises the decoder attached through setSurfaceDelegate.
     */
    @Override
    public void stopDecode() {
        // Nothing happens when no delegate is set.
        if (surfaceDelegate != null) {
            surfaceDelegate.onDestroyed(delegateObj);
        }
    }

    @Override
    public void destroyView() {
        // The surface is destroyed through queueEvent, so the work runs on the GL thread that owns
        // the GL context. The call returns before it has run.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.destroySurface();
            }
        });
    }

    @Override
    public void release() {
        // The delegate hears onDestroyed before the references are dropped; later onResume and
        // onPause calls then reach no delegate.
        stopDecode();
        destroyView();
        surfaceDelegate = null;
        delegateObj = null;
    }

    /**
     * With a PTZ listener set, a drag moves the camera by the drag distance in percent of the
     * view size.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, touches get the default handling. An unmeasured view is excluded as
        // well, since its size is used as a divisor below.
        if (ptzCtrlListener == null || getWidth() == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Xm3DPoint point = new Xm3DPoint();
            // Example: in a 1000 × 720 view, a drag from (200, 100) to (450, 64) gives x = 250 *
            // 100 / 1000 = 25 and y = -36 * 100 / 720 = -5. The casts truncate toward zero.
            point.setX((int) ((event.getX() - downX) * 100 / getWidth()));
            point.setY((int) ((event.getY() - downY) * 100 / getHeight()));
            // A tap, or a drag under 1 % on both axes, sends no move.
            if (point.getX() != 0 || point.getY() != 0) {
                ptzCtrlListener.onPTZMoveBy(point);
            }
        }
        // With a listener set, every event is consumed, including moves between down and up.
        return true;
    }
}
