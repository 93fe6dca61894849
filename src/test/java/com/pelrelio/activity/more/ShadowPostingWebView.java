package com.pelrelio.activity.more;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, also keeping what a page posted (it keeps only loads). */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    public volatile String postedUrl;
    public volatile byte[] postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }
}
