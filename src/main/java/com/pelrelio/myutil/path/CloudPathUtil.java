package com.pelrelio.myutil.path;

import android.text.TextUtils;

import com.pelrelio.myutil.PrivacyTextUtils;
import com.pelrelio.myutil.date.DateFormatUtils;
import com.pelrelio.myutil.storage.StorageUtil;

import java.io.File;
import java.util.Calendar;

/**
 * Where the app keeps its files, all under StorageUtil.getStorageRoot()/pelrelio. Every getter
 * creates the directory it names. Captures, recordings and cloud files are kept per account name;
 * thumbnails and alarm-area pictures per user id. Clearing the cache removes getCachePath(), which
 * holds the cloud index files and decryption copies.
 */
public class CloudPathUtil {

    public static String getRootDir() {
        return dir(StorageUtil.getStorageRoot(), "pelrelio");
    }

    public static String getCaptureDir(String userName) {
        return dir(getRootDir(), "Capture", userName);
    }

    /**
     * Holds the camera's picture, <cameraId>.jpg (device list thumbnail, stitched PTZ picture).
     */
    public static String getCameraDir(String userName, int cameraId) {
        return dir(getCaptureDir(userName), String.valueOf(cameraId));
    }

    public static String getDevicePath(String userName, int cameraId) {
        return getCameraDir(userName, cameraId);
    }

    public static String getDeviceDir(String userName, int cameraId) {
        return getCameraDir(userName, cameraId);
    }

    public static String getRecordDir(String userName) {
        return dir(getRootDir(), "Record", userName);
    }

    public static String getPtzSubPicDir(String userName) {
        return dir(getRootDir(), "PtzSub", userName);
    }

    public static String getUserDir(int userId) {
        return dir(getRootDir(), "User", String.valueOf(userId));
    }

    public static String getThumbnailDir(int userId) {
        return dir(getUserDir(userId), "Thumbnail");
    }

    public static String getUserThumbnailDir(int userId) {
        return getThumbnailDir(userId);
    }

    /**
     * The thumbnail of a media file is <name before the first dot>.jpg in the thumbnail dir.
     */
    public static String getThumbnailPath(String fileName, int userId) {
        return getThumbnailDir(userId) + File.separator + fileName.split("\\.")[0] + ".jpg";
    }

    /**
     * The thumbnail path when that file exists, otherwise null.
     */
    public static String findThumbnail(String fileName, int userId) {
        String path = getThumbnailPath(fileName, userId);
        return new File(path).exists() ? path : null;
    }

    public static String getCachePath() {
        return dir(getRootDir(), "Cache");
    }

    /**
     * Cloud recordings and the index of one day; day is yyyyMMdd.
     */
    public static String getCloudDir(String userName, int cameraId, String day) {
        return dir(getCachePath(), "Cloud", userName, String.valueOf(cameraId), day);
    }

    public static String getCloudIndexDir(String userName, int cameraId, String day) {
        return getCloudDir(userName, cameraId, day);
    }

    public static String getIndexFilePath(String userName, int cameraId, Calendar day) {
        String dayName = DateFormatUtils.formatCompactDate(day.getTimeInMillis());
        return getCloudDir(userName, cameraId, dayName) + File.separator + PrivacyTextUtils.getDayIndexFileName(dayName);
    }

    public static String getDecryptDir() {
        return dir(getCachePath(), "Decrypt");
    }

    public static String getAlarmPicDir() {
        return dir(getRootDir(), "AlarmPic");
    }

    public static String getLogDir() {
        return dir(getRootDir(), "Log");
    }

    public static String getDownloadDir() {
        return dir(getRootDir(), "Download");
    }

    private static String dir(String... parts) {
        File dir = new File(TextUtils.join(File.separator, parts));
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
