package com.nordaren.core.view.decoderView;

import android.graphics.Bitmap;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.decoder.DecoderConfig;

/**
 * Draw target of the decoders: video surfaces 1 and 2, a 2D image, a panorama picture.
 */
public interface Renderer extends XmSysDataDef.XmSurfaceAvailable {
    RenderSurface getSurface(int imageId);

    /**
     * Shows curTex now and targetTex once it delivers a frame; an index outside 0..5 is ignored.
     */
    boolean switchTexture(int curTex, int targetTex);

    boolean setStreamRenderEnabled(boolean enabled);

    void rebuildTextureSurface(boolean force);

    boolean setTexBitmap(Bitmap bitmap);

    boolean setTexPath(String path);

    boolean setTexBytes(byte[] bytes);

    boolean setPanoPath(String path);

    boolean requestClear();

    void hideTimeboard();

    void setDecodeWithFFmpeg(boolean enable);

    void setDecoder(DecoderConfig decoder);

    void setEncryption(boolean encrypted);

    void setRenderEnable(boolean enable);

    default RenderSurface getRenderSurface(int index) {
        return getSurface(index);
    }

    default boolean onDecoderEvent(int curTex, int targetTex) {
        return switchTexture(curTex, targetTex);
    }

    default void setFrameReady(boolean ready) {
        setStreamRenderEnabled(ready);
    }
}
