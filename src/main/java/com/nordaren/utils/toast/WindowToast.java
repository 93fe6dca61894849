/*
 * Shows toasts one at a time by adding a view straight to WindowManager, using a static FIFO queue
 * shared by all instances. show() enqueues a toast and starts the chain if it is idle.
 * showNextToast peeks at the head and posts its showTask. After the duration it posts hideTask,
 * which removes and dequeues the toast, and nextRunnable, which repeats for the new head. Every
 * step runs on the one static handler, in post order.
 */
package com.nordaren.utils.toast;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class WindowToast implements ToastBuilder {

    /**
     * Created when the class is initialised, so it is bound to the looper of the thread that first
     * loads WindowToast.
     */
    private static Handler handler = new Handler();
    private static BlockingQueue<WindowToast> pending = new LinkedBlockingDeque<>();
    /**
     * A 0/1 flag for whether the nextRunnable chain is running. show() starts the chain only at 0,
     * and showNextToast sets the flag back to 0 when the queue is empty.
     */
    private static AtomicInteger pendingCount = new AtomicInteger(0);

    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private View view;
    private boolean queued = false;
    private boolean visible = false;
    private Toast toast;

    /**
     * Per-instance tasks let removeCallbacks in show() cancel only this toast's posts, while
     * nextRunnable is shared.
     */
    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            addView();
        }
    };

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            removeView();
        }
    };

    private static final Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            showNextToast();
        }
    };

    private long duration;

    public WindowToast(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Toast;
        // A TYPE_TOAST window drawn directly through WindowManager. ToastFactory chooses this
        // class below Android 8.0 when app notifications are disabled.
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.setTitle("Toast");
        // The window takes no focus or touches, so input still reaches the window beneath, and it
        // keeps the screen on while shown.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.gravity = Gravity.CENTER;
    }

    public static ToastBuilder makeText(Context context, String text, long duration) {
        return new WindowToast(context)
                .setText(text)
                .setDuration(duration)
                .setGravity(Gravity.CENTER, 0, 0);
    }

    private void addView() {
        if (this.view != null) {
            if (visible) {
                // The same view cannot be added twice, so a toast shown again while visible is
                // removed and re-added.
                windowManager.removeView(this.view);
            }
            windowManager.addView(this.view, params);
            visible = true;
        }
    }

    private void removeView() {
        if (this.view != null && visible) {
            windowManager.removeView(this.view);
            // Dequeues only when a view was actually taken down. queued is cleared either way, so
            // a later show() can enqueue this toast again.
            pending.poll();
            visible = false;
        }
        queued = false;
    }

    private static void showNextToast() {
        WindowToast t = pending.peek();
        if (t == null) {
            pendingCount.decrementAndGet();
        } else {
            handler.post(t.showTask);
            handler.postDelayed(t.hideTask, t.duration);
            handler.postDelayed(nextRunnable, t.duration);
        }
    }

    @Override
    public View getView() {
        return this.view;
    }

    @Override
    public ToastBuilder setText(int resId) {
        return setText(context.getString(resId));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public ToastBuilder setGravity(int gravity, int x, int y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Converts START/END into LEFT/RIGHT by the context's layout direction.
            gravity = Gravity.getAbsoluteGravity(gravity, context.getResources().getConfiguration().getLayoutDirection());
        }
        params.gravity = gravity;
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            params.horizontalWeight = 1.0f;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            params.verticalWeight = 1.0f;
        }
        params.y = y;
        params.x = x;
        return this;
    }

    @Override
    public ToastBuilder setDuration(long duration) {
        // Negative becomes 0. The Toast codes 0 and 1 become 2000 and 3500 ms, and other values
        // are milliseconds, e.g. 5000 stays 5000.
        if (duration < 0) {
            duration = 0;
        }
        if (duration == 0) {
            duration = 2000;
        } else if (duration == 1) {
            duration = 3500;
        }
        this.duration = duration;
        return this;
    }

    @Override
    public ToastBuilder setView(View view) {
        this.view = view;
        return this;
    }

    @Override
    public ToastBuilder setText(String text) {
        // The platform Toast is created once, only to borrow its default layout. Its message
        // TextView gets the text and that layout becomes the window view; a null layout leaves the
        // view as it was.
        if (toast == null) {
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        View view = this.toast.getView();
        if (view != null) {
            TextView message = (TextView) view.findViewById(android.R.id.message);
            message.setText(text);
            setView(view);
        }
        return this;
    }

    @Override
    public void show() {
        // Without a view nothing is added or removed, so the toast would stay at the queue head.
        if (this.view == null)
            return;
        // Showing an already queued toast cancels its pending show and hide and the shared
        // nextRunnable. It then runs nextRunnable at once, so the queue head shows again with a
        // fresh duration.
        if (queued) {
            handler.removeCallbacks(hideTask);
            handler.removeCallbacks(showTask);
            handler.removeCallbacks(nextRunnable);
            handler.post(nextRunnable); //立即执行 next
        } else {
            queued = true;
            pending.offer(this);
        }
        if (pendingCount.get() == 0) {
            pendingCount.incrementAndGet();
            handler.post(nextRunnable);
        }
    }
}
