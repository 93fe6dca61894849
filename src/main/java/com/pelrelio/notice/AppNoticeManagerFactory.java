/*
 * Builds an AppNoticeManager over the CachedLinkConfig instance for the given context and country.
 */
package com.pelrelio.notice;

import android.content.Context;

import com.pelrelio.linkconfig.CachedLinkConfig;

public class AppNoticeManagerFactory {
    public static AppNoticeManager create(Context context, String country) {
        return new AppNoticeManager(CachedLinkConfig.getInstance(context, country));
    }
}
