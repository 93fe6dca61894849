/*
 * Sets the given layout as content and then calls initViews from the constructor, so a subclass's
 * initViews runs before its field initializers and constructor body.
 */
package com.pelrelio.widget.dialog;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseDialog extends Dialog {

    protected int layoutRes;
    
    public BaseDialog(Context context, int theme, int layoutRes) {
        super(context, theme);
        this.layoutRes = layoutRes;
        initContent();
    }
    
    private void initContent() {
        setContentView(layoutRes);
        initViews();
    }
    
    public abstract void initViews();

}
