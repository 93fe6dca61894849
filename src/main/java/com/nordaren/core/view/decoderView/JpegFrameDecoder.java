/*
 * Decodes a JPEG stream frame into a Bitmap and hands it to the renderer as a texture image. After
 * unitDecode, frames are still decoded and returned but are no longer drawn.
 */
package com.nordaren.core.view.decoderView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordaren.core.model.XmSysDataDef;

/**
 * Decodes a JPEG frame, given as bytes or as a file name, and shows it on the renderer.
 */
public class JpegFrameDecoder implements JpegDecoder {
    private Renderer renderer;

    public JpegFrameDecoder(Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public Bitmap decode(XmSysDataDef.XmPlayStreamInfo info) {
        // JpgCategory_file frames are read from jpgFilename. Any other category decodes buff, with
        // the length clamped to the array so that a buffersize larger than buff cannot overrun it.
        // A null bitmap means the data could not be decoded.
        Bitmap bitmap = info.streamCategory == XmSysDataDef.XmPlayStreamInfo.JpgCategory_file
                ? BitmapFactory.decodeFile(info.jpgFilename)
                : BitmapFactory.decodeByteArray(info.buff, 0, Math.min(info.buffersize, info.buff.length));
        // The field is read once into a local, so unitDecode clearing it between the check and the
        // call cannot lead to a call on null.
        Renderer target = renderer;
        if (bitmap != null && target != null) {
            target.setTexBitmap(bitmap);
        }
        return bitmap;
    }

    @Override
    public boolean stopDecode() {
        return true;
    }

    @Override
    public boolean unitDecode() {
        // Only the renderer is dropped; decode keeps working and still returns bitmaps.
        renderer = null;
        return true;
    }
}
