/*
 * Told whether the display is playing in image mode; XmGlView registers it with the native
 * renderer.
 */
package com.nordaren.core.view.decoderView;

public interface OnImagePlayListener {
    void onImagePlayed(boolean isImageModel);
}
