/*
 * Image button that applies a color filter only while CloudConfig.isFlagE() returns true, and
 * turns every other setColorFilter call into a null filter. When the flag is off, the constructor
 * used for XML inflation also wipes the filter and the image tint that super may have set from the
 * attributes.
 */
package com.pelrelio.widget.ImageButton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.os.Build;
import android.util.AttributeSet;

import com.pelrelio.base.CloudConfig;

public class XmImageButton extends BaseImageButton{
    public XmImageButton(Context context) {
        super(context);
    }

    public XmImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This has to follow super so that it clears what the attributes applied. setImageTintList
        // is only available from API 21.
        if (!CloudConfig.isFlagE()){
            setColorFilter(null);
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
                setImageTintList(null);
            }
        }
    }

    public XmImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Null unless the flag allows the caller's filter.
        ColorFilter param = null;
        if (CloudConfig.isFlagE()){
            param = cf;
        }
        super.setColorFilter(param);
    }

    @Override
    public void setImageTintList(ColorStateList tint) {
        super.setImageTintList(tint);
    }
}
