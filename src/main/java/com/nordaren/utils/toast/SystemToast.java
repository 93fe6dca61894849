/*
 * ToastBuilder over one platform Toast made in the constructor with empty text and the short
 * duration. Each setter passes straight through and returns this for chaining. makeText builds a
 * toast centred with zero offsets.
 */
package com.nordaren.utils.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class SystemToast implements ToastBuilder {

    private Context context;
    private Toast toast;

    public SystemToast(Context context) {
        this.context = context;
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public static ToastBuilder makeText(Context context, String text, long duration) {
        return new SystemToast(context)
                .setText(text)
                .setDuration(duration)
                .setGravity(Gravity.CENTER, 0, 0);
    }

    @Override
    public View getView() {
        return toast.getView();
    }

    @Override
    public ToastBuilder setText(int resId) {
        toast.setText(resId);
        return this;
    }

    @Override
    public ToastBuilder setGravity(int gravity, int x, int y) {
        toast.setGravity(gravity, x, y);
        return this;
    }

    @Override
    public ToastBuilder setDuration(long duration) {
        // The long is cast to int for Toast.setDuration, which takes Toast.LENGTH_SHORT (0) or
        // LENGTH_LONG (1). So makeText(ctx, "Saved", Toast.LENGTH_LONG) shows the long toast.
        toast.setDuration((int) duration);
        return this;
    }

    @Override
    public ToastBuilder setView(View view) {
        toast.setView(view);
        return this;
    }

    @Override
    public ToastBuilder setText(String text) {
        toast.setText(text);
        return this;
    }

    @Override
    public void show() {
        if (toast != null)
            toast.show();
    }
}
