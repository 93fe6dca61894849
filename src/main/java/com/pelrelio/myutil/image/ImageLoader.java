package com.pelrelio.myutil.image;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Entry of the image loader: ImageLoader.with(context).load(source) gives an ImageRequest to
 * configure and put into an ImageView.
 */
public class ImageLoader {

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageRequest load(File file) {
        return new ImageRequest(file.getAbsolutePath(), 0, null);
    }

    public ImageRequest load(int resId) {
        return new ImageRequest(null, resId, null);
    }

    /**
     * The decoder makes the bitmap from path; key names it in the cache.
     */
    public ImageRequest load(WeakReference<BitmapDecoder> decoder, String key, String path) {
        return new ImageRequest(key, 0, decoder, path);
    }
}
