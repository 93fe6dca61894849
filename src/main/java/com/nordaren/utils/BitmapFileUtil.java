package com.nordaren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapFileUtil {

    /**
     * Decodes path scaled down by a power of two so it stays at least reqWidth x reqHeight.
     */
    public static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Height divided by width of the image at path, or -1 when it cannot be read.
     */
    public static float getHeightRatio(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return opts.outWidth > 0 && opts.outHeight > 0 ? opts.outHeight / (float) opts.outWidth : -1;
    }

    /**
     * An image file decoded, or a frame of a video file.
     */
    public static Bitmap decodeFile(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap != null ? bitmap : createVideoThumbnail(path);
    }

    public static Bitmap createVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * A new grey-scale copy, used for offline cameras.
     */
    public static Bitmap transform(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }

    /**
     * Writes bitmap as JPEG to path, creating its directory.
     */
    public static boolean save(Bitmap bitmap, String path) {
        if (!FileUtils.isValidPath(path, false)) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveToFile(Bitmap bitmap, String path) {
        return save(bitmap, path);
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        return save(bitmap, path);
    }
}
