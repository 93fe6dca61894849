package com.pelrelio.linkconfig;

/**
 * Link, store and announcement configuration. Results from the fetch and check methods come
 * through callbacks. These may run on the calling thread or later on a background task, so callers
 * must not assume either.
 */
public interface LinkConfig {

    /**
     * 取使用说明页地址
     */
    String getManualUrl();

    /**
     * 生成一次绑定跳转查询时的query串
     *
     * @param dev 设备信息
     * @return query串, dev为null时返回null
     */
    String buildDeviceQuery(DeviceInfo dev);

    /**
     * 取应用商店首页地址
     *
     * @return 应用商店首页地址
     */
    String getStoreIndexUrl(String key);

    /**
     * 取公告, 配置获取失败时回调onUnavailable
     */
    void fetchMessage(AnnouncementCallback cb);

    /**
     * 取app下载地址
     */
    void fetchDownloadLink(DownloadCallback cb);

    /**
     * 取app下载地址, appKey为"ipc360"或"pelrelio", 为空时按"pelrelio"处理
     */
    void fetchDownloadLinkFor(DownloadCallback cb, String appKey);

    /**
     * 查询绑定跳转地址
     *
     * @param prefix 设备mac
     * @param cb     callback
     */
    void checkBindJump(String prefix, JumpCallback cb);

    /**
     * 构建应用信息查询参数
     */
    String getAppInfoQuery();

    /**
     * 取应用商店介绍页地址
     */
    String getStoreIntroUrl(String key);

    /**
     * 取设备日志, 配置获取失败时回调onUnavailable
     */
    void fetchDevLog(AnnouncementCallback cb);

    /**
     * 取应用商店默认首页地址
     *
     * @return 应用商店默认首页地址, 根据区域返回国内或国外服务器地址
     */
    String getDefaultStoreIndexUrl();

    /**
     * 取应用日志, 配置获取失败时回调onUnavailable
     */
    void fetchAppLog(AnnouncementCallback cb);

    public static interface DownloadCallback {
        // ActivityAbout names "no link" onDefaultLink.
        default void onUnavailable() {
            onDefaultLink();
        }

        default void onDefaultLink() {
        }

        /**
         * The CN and EN links always arrive as a pair. CachedLinkConfig turns "unavailable" into
         * its built-in pair, so its callers only ever see onLink.
         */
        void onLink(String CNLink, String ENLink);
    }

    public static interface AnnouncementCallback {
        // ActivityAbout names it onError.
        default void onUnavailable() {
            onError();
        }

        default void onError() {
        }

        void onResult(boolean status, String title, String content);
    }

    public static interface JumpCallback {
        /**
         * Through CachedLinkConfig an error arrives as onResult(false, ...) with built-in links,
         * not as onError.
         */
        void onResult(boolean isJumpToStore, String urlCN, String urlEN);

        void onError();
    }
}
