/*
 * Callbacks for the GL display region: a reset to the original region, a new region size, and an
 * optional detailed change notice whose default does nothing.
 */
package com.nordaren.core.view.decoderView;

public interface OnGlRegionChangeListener {
    void onGlOriginRegion();

    void onGlRegionSize(int regionWidth, int regionHeight);

    default void onGlRegionChange(int x, int y, int zoom, int[] regionRect, int[] viewRect, float[] panoVertical, float[] panoHorizontally) {
    }
}
