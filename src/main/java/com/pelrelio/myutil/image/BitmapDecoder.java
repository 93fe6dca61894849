package com.pelrelio.myutil.image;

import android.graphics.Bitmap;

/**
 * Makes the bitmap of an ImageRequest from the parameters given to ImageLoader.load; runs on a
 * worker thread. May return null.
 */
public interface BitmapDecoder {
    Bitmap decode(Object... params);
}
