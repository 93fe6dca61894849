/*
 * Button subclass with only the XML inflation constructor, passing context and attributes to
 * Button.
 */
package com.pelrelio.widget.common.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's wide action button.
 */
public class CommonButton extends Button {
    public CommonButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
