/*
 * ImageButton subclass that only forwards the three standard view constructors, so it can be
 * inflated from XML or created in code.
 */
package com.pelrelio.widget.ImageButton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class BaseImageButton extends ImageButton {
    public BaseImageButton(Context context) {
        super(context);
    }

    public BaseImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
