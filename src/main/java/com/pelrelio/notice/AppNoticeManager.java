/*
 * Fetches upgrade notes or the current announcement through a LinkConfig, adapting its
 * AnnouncementCallback to NoticeCallback. onUnavailable maps to onFailed, and a result passes its
 * status, title and content through unchanged. The constructor is package-private, so instances
 * come from AppNoticeManagerFactory.
 */
package com.pelrelio.notice;

import com.pelrelio.linkconfig.LinkConfig;

/**
 * App upgrade notes and announcements from the link configuration server.
 */
public class AppNoticeManager {
    private LinkConfig linkConfig;

    public interface NoticeCallback {
        void onFailed();

        void onResult(boolean success, String title, String content);
    }

    AppNoticeManager(LinkConfig linkConfig) {
        this.linkConfig = linkConfig;
    }

    /** The notes of the new app version. */
    public void checkUpgrade(NoticeCallback callback) {
        linkConfig.fetchAppLog(wrap(callback));
    }

    /** The current announcement. */
    public void checkNotice(NoticeCallback callback) {
        linkConfig.fetchMessage(wrap(callback));
    }

    /**
     * Builds a new adapter for each call, so each request answers only its own callback.
     */
    private static LinkConfig.AnnouncementCallback wrap(final NoticeCallback callback) {
        return new LinkConfig.AnnouncementCallback() {
            @Override
            public void onUnavailable() {
                callback.onFailed();
            }

            @Override
            public void onResult(boolean status, String title, String content) {
                callback.onResult(status, title, content);
            }
        };
    }
}
