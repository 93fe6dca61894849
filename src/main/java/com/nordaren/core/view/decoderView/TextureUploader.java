/*
 * Uploads images into GL 2D textures on the current GL context. Bitmaps decoded here are recycled
 * right after upload, while a bitmap passed to uploadBitmap stays owned by the caller.
 */
package com.nordaren.core.view.decoderView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.nordaren.utils.log.LogUtil;

/**
 * Loads images into 2D textures. Must run on the GL thread.
 */
public class TextureUploader {

    /**
     * Logs at most one pending error flag per call, tagged with the operation name.
     */
    public static void trace(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            LogUtil.error("TextureUploader", op + ": glError " + error);
        }
    }

    public static void uploadBitmap(int texId, Bitmap bitmap) {
        // A null result, for example from a failed decode, and a recycled bitmap are skipped so
        // that no invalid bitmap reaches GLUtils.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        // Linear filtering without mipmaps plus clamp-to-edge wrapping keeps non-power-of-two
        // textures usable in GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Mip level 0 and border 0; the internal format and size come from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        trace("texImage2D " + texId);
    }

    public static void uploadPath(Context context, int texId, String path) {
        // A missing file or an undecodable file yields null, so the texture is left unchanged.
        uploadDecoded(texId, BitmapFactory.decodeFile(path));
    }

    public static void uploadBytes(Context context, int texId, byte[] data) {
        uploadDecoded(texId, BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    public static void uploadFrame(Context context, int texId, int resId) {
        uploadDecoded(texId, BitmapFactory.decodeResource(context.getResources(), resId));
    }

    /**
     * Leaves a single transparent pixel in the texture.
     */
    public static void clearTexture(int texId) {
        // A newly created ARGB_8888 bitmap is all zeros, which is fully transparent.
        uploadDecoded(texId, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    }

    private static void uploadDecoded(int texId, Bitmap bitmap) {
        uploadBitmap(texId, bitmap);
        // Recycling is safe here because GL has already copied the pixels.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
