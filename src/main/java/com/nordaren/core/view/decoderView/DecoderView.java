/*
 * Contract for a video display view. It hands out its RenderHolder and follows the host's resume
 * and pause. It forwards PTZ, display-model and region listeners, takes panorama and display
 * settings, and is torn down through stopDecode, destroyView and release.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.sysInterface.OnPtzPositionListener;

/**
 * Display view the play controllers draw into.
 */
public interface DecoderView {
    RenderHolder getRenderHoler();

    void onResume();

    void onPause();

    void setOnPtzCtrlListener(OnPtzCtrlListener listener);

    void setOnPtzPositionListener(OnPtzPositionListener listener);

    void setOnGLModelEnableListener(OnGlModelEnableListener listener);

    void setOnGlRegionChangeListener(OnGlRegionChangeListener listener);

    void setPTZPanoEnable(boolean enable);

    String getPanoPosiPan();

    String getPanoPosiTilt();

    /**
     * Display model 0..4.
     */
    boolean setPlayModel(int model);

    void setScreenBand(boolean enable);

    boolean setViewOffset(int offset);

    void stopDecode();

    void destroyView();

    void release();
}
