/*
 * Wraps a NetLinkConfig as a single process-wide object and forwards every LinkConfig call to it.
 * It adds built-in fallbacks, so a failed download-link lookup or bind-jump check still reaches
 * the caller with a fixed pair of CN and EN links. The first getInstance call fixes the context
 * and region, and later calls return that same object whatever they pass. checkBindJump runs the
 * delegate's blocking lookup inside a task submitted to TaskExecutor, so its callback fires from
 * that task.
 */
package com.pelrelio.linkconfig;

import android.content.Context;

import com.nordaren.utils.task.TaskExecutor;

import java.util.HashMap;

public class CachedLinkConfig implements LinkConfig {

    private static CachedLinkConfig instance;
    /**
     * Fallback links keyed by the cn_/en_ prefix plus a suffix. The static block fills them once,
     * and they are only read afterwards.
     */
    private static HashMap<String, String> links = new HashMap<String, String>();
    private LinkConfig delegate;

    static {
        links.put("cn_360", "http://a.app.qq.com/o/simple.jsp?pkgname=com.ipc360");
        links.put("en_360", "https://play.google.com/store/apps/details?id=com.ipc360");
        links.put("cn_sm", "http://a.app.qq.com/o/simple.jsp?pkgname=com.pelrelio");
        links.put("en_sm", "https://play.google.com/store/apps/details?id=com.pelrelio");
    }

    private CachedLinkConfig(Context context, String region) {
        delegate = new NetLinkConfig(context, region);
    }

    /**
     * Synchronized on the class, so two first calls racing each other cannot build two instances.
     */
    public synchronized static CachedLinkConfig getInstance(Context context, String region) {
        if (instance == null) {
            instance = new CachedLinkConfig(context, region);
        }
        return instance;
    }

    @Override
    public String getManualUrl() {
        return delegate.getManualUrl();
    }

    @Override
    public String buildDeviceQuery(DeviceInfo dev) {
        return delegate.buildDeviceQuery(dev);
    }

    @Override
    public String getStoreIndexUrl(String key) {
        return delegate.getStoreIndexUrl(key);
    }

    @Override
    public void fetchMessage(AnnouncementCallback cb) {
        delegate.fetchMessage(cb);
    }

    @Override
    public void fetchDownloadLink(final DownloadCallback cb) {
        // The empty key reaches the delegate, which reads it as the default app key.
        fetchDownloadLinkFor(cb, "");
    }

    @Override
    public void fetchDownloadLinkFor(final DownloadCallback cb, final String key) {

        delegate.fetchDownloadLinkFor(
                new DownloadCallback() {
                    @Override
                    public void onUnavailable() {
                        // Replaces the delegate's unavailable outcome with the cn_sm/en_sm pair
                        // whatever key was requested, so a caller going through this wrapper gets
                        // onLink rather than onUnavailable.
                        if (null != cb) cb.onLink(links.get("cn_sm"), links.get("en_sm"));
                    }

                    @Override
                    public void onLink(String CNLink, String ENLink) {
                        if (null != cb) cb.onLink(CNLink, ENLink);
                    }
                },
                key);

    }

    @Override
    public void checkBindJump(final String prefix, final JumpCallback cb) {
        TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                delegate.checkBindJump(
                        prefix
                        , new JumpCallback() {
                            @Override
                            public void onResult(boolean isJumpToStore, String urlCN, String urlEN) {
                                if (null != cb) cb.onResult(isJumpToStore, urlCN, urlEN);
                            }

                            @Override
                            public void onError() {
                                // A failed check becomes a non-jump result carrying the
                                // cn_360/en_360 links, so the caller's own onError is never
                                // invoked from here.
                                if (null != cb) cb.onResult(false, links.get("cn_360"), links.get("en_360"));
                            }
                        }
                );
            }
        });
    }

    @Override
    public String getAppInfoQuery() {
        return delegate.getAppInfoQuery();
    }

    @Override
    public String getStoreIntroUrl(String key) {
        return delegate.getStoreIntroUrl(key);
    }

    @Override
    public void fetchDevLog(AnnouncementCallback cb) {
        delegate.fetchDevLog(cb);
    }

    @Override
    public String getDefaultStoreIndexUrl() {
        return delegate.getDefaultStoreIndexUrl();
    }

    @Override
    public void fetchAppLog(AnnouncementCallback cb) {
        delegate.fetchAppLog(cb);
    }
}
