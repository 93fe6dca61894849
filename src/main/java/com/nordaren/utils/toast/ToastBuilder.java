/*
 * Setters return a ToastBuilder, so configuration calls can be chained before show.
 */
package com.nordaren.utils.toast;

import android.view.View;

public interface ToastBuilder {
    View getView();

    ToastBuilder setText(int resId);

    ToastBuilder setText(String text);

    ToastBuilder setGravity(int gravity, int xOffset, int yOffset);

    ToastBuilder setDuration(long duration);

    ToastBuilder setView(View view);

    void show();
}
