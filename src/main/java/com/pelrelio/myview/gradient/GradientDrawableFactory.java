/*
 * Builds an oval radial gradient that is solid white out to half the radius and then fades to
 * fully transparent white at the edge, with the whole drawable scaled by the given 0 to 255 alpha.
 */
package com.pelrelio.myview.gradient;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class GradientDrawableFactory {


    public static Drawable createRadialDrawable(float radius, int alpha) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradientDrawable.setColors(new int[]{
                Color.WHITE,
                Color.WHITE,
                Color.argb(0, 255, 255, 255)
        });
        gradientDrawable.setGradientRadius(radius);
        gradientDrawable.setAlpha(alpha);
        return gradientDrawable;
    }

}
