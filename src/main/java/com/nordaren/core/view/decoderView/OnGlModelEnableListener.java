package com.nordaren.core.view.decoderView;

public interface OnGlModelEnableListener {
    /**
     * Whether the picture offers display models to switch between.
     */
    void onGlModelEnable(boolean enable);
}
