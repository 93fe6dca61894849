package com.nordaren.core.view.decoderView;

import android.graphics.SurfaceTexture;

/**
 * SurfaceTexture on a GL_TEXTURE_EXTERNAL_OES texture that a decoder renders into.
 */
public class ExternalSurfaceTexture extends SurfaceTexture {
    public ExternalSurfaceTexture(int texName) {
        super(texName);
    }
}
