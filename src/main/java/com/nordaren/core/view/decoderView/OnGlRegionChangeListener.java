package com.nordaren.core.view.decoderView;

public interface OnGlRegionChangeListener {
    void onGlOriginRegion();

    void onGlRegionSize(int regionWidth, int regionHeight);
}
