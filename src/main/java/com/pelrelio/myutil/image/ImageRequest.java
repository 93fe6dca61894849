package com.pelrelio.myutil.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One image to show. A resource is set at once; a file or decoder source shows the cached bitmap,
 * or the placeholder while it is decoded on a worker thread. When an ImageView gets a newer
 * request before the bitmap arrives (a recycled list row), the older result is dropped. Cached
 * bitmaps are keyed by decoder, key and the file's modification time, so a rewritten file or
 * another decoder of the same file decodes afresh.
 */
public class ImageRequest {
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<ImageView, ImageRequest> PENDING = new WeakHashMap<>();

    private final String key;
    private final String cacheKey;
    private final int resId;
    private final WeakReference<BitmapDecoder> decoder;
    private final Object[] params;
    private Drawable placeholder;
    private int placeholderRes;
    private ImageView.ScaleType scaleType;
    private CachePolicy cachePolicy = CachePolicy.DEFAULT;

    ImageRequest(String key, int resId, WeakReference<BitmapDecoder> decoder, Object... params) {
        this.key = key;
        this.resId = resId;
        this.decoder = decoder;
        this.params = params;
        BitmapDecoder d = decoder == null ? null : decoder.get();
        cacheKey = (d == null ? "" : d.getClass().getName()) + ":" + key + ":" + (key == null ? 0 : new File(decoder == null ? key : (String) params[0]).lastModified());
    }

    public ImageRequest placeholder(int resId) {
        placeholderRes = resId;
        return this;
    }

    public ImageRequest placeholder(Drawable drawable) {
        placeholder = drawable;
        return this;
    }

    /**
     * Scales the whole image into the view, keeping its aspect ratio.
     */
    public ImageRequest fit() {
        scaleType = ImageView.ScaleType.FIT_CENTER;
        return this;
    }

    public ImageRequest centerCrop() {
        scaleType = ImageView.ScaleType.CENTER_CROP;
        return this;
    }

    public ImageRequest cachePolicy(CachePolicy policy) {
        cachePolicy = policy;
        return this;
    }

    public void into(final ImageView view) {
        if (scaleType != null) {
            view.setScaleType(scaleType);
        }
        PENDING.remove(view);
        if (key == null) {
            view.setImageResource(resId);
            return;
        }
        Bitmap cached = cachePolicy == CachePolicy.NO_CACHE ? null : CACHE.get(sizedKey(view.getWidth()));
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (placeholder != null) {
            view.setImageDrawable(placeholder);
        } else if (placeholderRes != 0) {
            view.setImageResource(placeholderRes);
        }
        PENDING.put(view, this);
        final int targetWidth = view.getWidth();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(targetWidth);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PENDING.get(view) == ImageRequest.this) {
                            PENDING.remove(view);
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Files are sampled down by powers of two while still at least targetWidth wide (when known).
     */
    private Bitmap decode(int targetWidth) {
        Bitmap bitmap;
        if (decoder != null) {
            BitmapDecoder d = decoder.get();
            bitmap = d == null ? null : d.decode(params);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(key, options);
            options.inSampleSize = 1;
            while (targetWidth > 0 && options.outWidth / (options.inSampleSize * 2) >= targetWidth) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(key, options);
        }
        if (bitmap != null && cachePolicy != CachePolicy.NO_CACHE) {
            CACHE.put(sizedKey(targetWidth), bitmap);
        }
        return bitmap;
    }

    private String sizedKey(int targetWidth) {
        return decoder == null ? cacheKey + ":" + targetWidth : cacheKey;
    }
}
