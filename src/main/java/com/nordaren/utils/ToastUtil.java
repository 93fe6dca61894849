/*
 * Every public method ends in the private three-argument show, which posts a Runnable to a Handler
 * on the main looper. The resource-id variants resolve the string on the calling thread before
 * posting. The toast comes from ToastFactory and is both created and shown inside the posted
 * Runnable.
 */
package com.nordaren.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.nordaren.utils.toast.ToastFactory;

/**
 * App toasts. May be called from any thread: the toast is shown on the main thread.
 */
public class ToastUtil {

    /**
     * Created when the class loads; Looper.getMainLooper works from any thread, so the class may
     * first be touched off the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context context, int resId) {
        showShort(context, resId);
    }

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showShort(context, resId);
    }

    public static void showToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToastNow(Context context, int resId) {
        // Despite its name, this posts like the other methods. The toast appears only after the
        // main thread finishes its current work, even when called on the main thread.
        showShort(context, resId);
    }

    public static void showTip(Context context, int resId) {
        showShort(context, resId);
    }

    public static void showShort(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context context, int resId) {
        showLong(context, resId);
    }

    private static void show(final Context context, final String text, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastFactory.create(context, text, duration).show();
            }
        });
    }
}
