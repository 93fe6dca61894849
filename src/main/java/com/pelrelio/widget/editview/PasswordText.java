/*
 * Switches an EditText between masked and plain display by swapping its transformation method;
 * pswVisible only records the last value given to setPswVisible, and getPswVisible returns it.
 */
package com.pelrelio.widget.editview;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Password field whose text can be shown or hidden; the caret stays at the end.
 */
public class PasswordText extends EditText {
    private boolean pswVisible;

    public PasswordText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPswVisible(boolean visible) {
        pswVisible = visible;
        setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        // Swapping the method re-renders the text, so the caret is placed after the last character
        // again.
        setSelection(length());
    }

    public boolean getPswVisible() {
        return pswVisible;
    }
}
