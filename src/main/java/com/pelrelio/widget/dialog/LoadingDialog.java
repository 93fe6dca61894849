/*
 * Shows a loading dialog with a rotating icon, a message and an optional cancel area. Its views
 * exist only after onCreate inflates dialog_loading. So setMessage(int) and setCancelListener
 * called earlier store their value for initViews to apply, while later calls change the views
 * directly, and setMessage(String) has an effect only once the views exist. Releasing the back key
 * goes to the BackPressListener through onBackPressed2 and then to the default Dialog handling.
 * Each show restarts the rotation.
 */
package com.pelrelio.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;

public class LoadingDialog extends Dialog {

    private ImageView loadingIcon;
    private TextView messageView;
    private RelativeLayout cancelLayout;
    Context context;
    /**
     * String resource applied by initViews; 0 means the layout's own text is kept.
     */
    int messageRes;

    public static abstract class OnceBackListener implements BackPressListener {

        /**
         * Set on the first back press and never cleared, so one listener instance forwards at most
         * one press, even if it is set on several dialogs.
         */
        private boolean pressed = false;

        @Override
        public void onBackPressed2(LoadingDialog dialog) {
            if (pressed) {
                return ;
            }
            pressed = true;
            onBackPressedOnce(dialog);
        }

        public abstract void onBackPressedOnce(LoadingDialog dialog);
    }

    public LoadingDialog(Context context, int style) {
        super(context, style);
        this.context = context;
    }

    BackPressListener backListener;
    /**
     * Held only until initViews, which shows the cancel area when this is non-null.
     */
    View.OnClickListener cancelListener;
    private void initViews() {      
        messageView = (TextView) findViewById(R.id.tv_load_hint);
        loadingIcon = (ImageView) findViewById(R.id.img_load_pic);
        
        cancelLayout = (RelativeLayout) findViewById(R.id.btn_cancel_loading);
        cancelLayout.setVisibility(View.GONE);
        
        if (cancelListener != null) {
            cancelLayout.setVisibility(View.VISIBLE);
            cancelLayout.setOnClickListener(cancelListener);
        }
        
        startLoadingAnimation();
        
        if (messageRes != 0) {
            messageView.setText(messageRes);
        }
    }
    
    private void startLoadingAnimation() {
        // 补间动画
        Animation anim = AnimationUtils.loadAnimation(context,
                R.anim.dialog_rotate);
        loadingIcon.startAnimation(anim);
    }
    public void hideCancelButton() {
    	if (cancelLayout != null) {
    		cancelLayout.setVisibility(View.GONE);
            cancelLayout.setOnClickListener(null);
    	}
        // Also clears the pending listener, so a later onCreate keeps the cancel area hidden.
        cancelListener = null;
    }
    public void setMessage(int messageId) {
        messageRes = messageId;
        if (messageView != null) {
            messageView.setText(messageId);
        }
    }
    public void setCancelListener (View.OnClickListener cancelListener) {
        // Before onCreate the listener is kept for initViews; afterwards it is applied directly
        // and not stored.
        if (cancelLayout == null) {
            this.cancelListener = cancelListener;
        } else {
            cancelLayout.setVisibility(View.VISIBLE);
            cancelLayout.setOnClickListener(cancelListener);
        }
    }
    public void setBackListener (BackPressListener backListener) {
        this.backListener = backListener;
    }
    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_loading);
        
        initViews();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backListener != null) {
                backListener.onBackPressed2(this);
            }
        }
        // The listener does not consume the key, so the default Dialog back handling still runs
        // afterwards.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 重写父类show()方法，重新开始加载动画
     */
    @Override
    public void show() {
        // 加载动画
        if (null != loadingIcon) {
            // loadingIcon is null until onCreate, and on the first show initViews starts the
            // animation itself.
            startLoadingAnimation();
        }
        // 显示
        super.show();
    }

    /**
     * Implementers override either method; the dialog calls onBackPressed2.
     */
    public interface BackPressListener {
        default void onBackPressed2(LoadingDialog dialog) { onDialogBackPressed(dialog); }
        default void onDialogBackPressed(LoadingDialog dialog) {}
    }

    /**
     * BackPressListener under the names some callers use.
     */
    public interface OnBackKeypressListener extends BackPressListener {
        void onBackKeyPress(LoadingDialog dialog);
        /**
         * Routes onBackPressed2 to onBackKeyPress, so onDialogBackPressed is not called unless the
         * implementer calls it.
         */
        default void onBackPressed2(LoadingDialog dialog) { onBackKeyPress(dialog); }
    }

    /**
     * Adapts the once-only listener to onBack while keeping the single-press guard of
     * OnceBackListener.
     */
    public static abstract class OncebackListener extends OnceBackListener {
        @Override
        public void onBackPressedOnce(LoadingDialog dialog) { onBack(dialog); }

        public abstract void onBack(LoadingDialog dialog);
    }
}
