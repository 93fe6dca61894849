package com.pelrelio.widget.img;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button shown over a picture or video on the area and union screens.
 */
public class AreaSetButton extends Button {
    public AreaSetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
