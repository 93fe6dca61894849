package com.pelrelio.widget.HighLight;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class ViewRectCalculator {

    public ViewRectCalculator(Context context) {
    }

    /**
     * The child's bounds in the parent's coordinates; the child may be nested at any depth.
     */
    public Rect getRectInParent(View parent, View child) {
        int[] parentLocation = new int[2];
        int[] childLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        child.getLocationInWindow(childLocation);
        int left = childLocation[0] - parentLocation[0];
        int top = childLocation[1] - parentLocation[1];
        return new Rect(left, top, left + child.getWidth(), top + child.getHeight());
    }
}
