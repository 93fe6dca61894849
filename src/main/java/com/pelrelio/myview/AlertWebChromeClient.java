/*
 * Replaces WebView's JavaScript alert with the app's MessageDialog and resolves the page's
 * JsResult from the dialog's buttons. It also logs each page title as it arrives.
 */
package com.pelrelio.myview;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelrelio.widget.dialog.CancelListener;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.utils.log.LogUtil;

public class AlertWebChromeClient extends WebChromeClient {

    Context context;

    public AlertWebChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        MessageDialog dialog = new MessageDialog(context);
        dialog.setMessageText(message);
        // Confirm calls result.confirm and cancel calls result.cancel. The page's script stays
        // blocked until one of them runs.
        dialog.setConfirmButton(null, new ConfirmListener() {
            @Override
            public void onConfirm() {
                result.confirm();
            }
        });
        dialog.setCancelButton(null, new CancelListener() {
            @Override
            public void onCancel() {
                result.cancel();
            }
        });
        dialog.show();
        // Returning true tells WebView the alert is handled here, so it shows no dialog of its
        // own.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        LogUtil.error("WebProgress", "===title " +  title);
    }
}
