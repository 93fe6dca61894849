/*
 * Prepares a cloud recording clip by chaining asynchronous SDK requests, each started from the
 * previous step's success callback. The chain checks firmware version, record storage mode and
 * order validity, then fetches a credential, downloads the day's index file, modifies it locally
 * and uploads it. A failure at any step ends the chain and passes its CloudResult to the caller's
 * callback. The credential, download and upload requests retry on error after a one-second delay
 * on the main looper. The only state shared between steps is the local index file path, which
 * download, modify and upload derive the same way.
 */
package com.pelrelio.cloud;

import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;

import com.pelrelio.myutil.PrivacyTextUtils;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.myutil.date.CalendarUtils;
import com.pelrelio.myutil.date.DateFormatUtils;
import com.pelrelio.myutil.date.DateRangeUtils;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.util.SecurityVersionUtil;
import com.nordaren.utils.FileUtils;

import java.util.Calendar;

public class CloudUtils {
    /**
     * Queries the storage location only when the firmware version meets the cloud minimum, so old
     * firmware fails without a second request.
     */
    public static void checkCloudSupport(final int cameraId, final CloudResultCallback callback) {
        final OnXmListener<XmRecordStorageLocation> getRecordModeListener = new OnXmListener<XmRecordStorageLocation>() {
            @Override
            public void onSuc(XmRecordStorageLocation result) {
                // Only storage mode 1 counts as success; any other mode reports
                // RESULT_ERR_NOT_CLOUD_MODE.
                if (result.getMode() == 1) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(CloudResult.RESULT_ERR_NOT_CLOUD_MODE);
                }
            }

            @Override
            public void onErr(XmErrInfo err) {
                callback.onFailure(CloudResult.RESULT_ERR_GET_STORE_MODE_FAIL);
            }
        };
        OnXmListener<String> getCameraVersionListener = new OnXmListener<String>() {
            @Override
            public void onSuc(String version) {
                if (SecurityVersionUtil.isVersionSupported(SecurityVersionUtil.CLOUD_MIN_VERSION, version)) {
                    XmSystemImpl.getInstance().xmGetInfoManager(cameraId).xmGetRecordStorageLocation(getRecordModeListener);
                } else {
                    callback.onFailure(CloudResult.RESULT_ERR_FIRMWARE_NOT_SUPPORT_CLOUD);
                }
            }

            @Override
            public void onErr(XmErrInfo err) {
                callback.onFailure(CloudResult.RESULT_ERR_GET_CAMERA_VERSION);
            }
        };
        XmSystemImpl.getInstance().xmGetInfoManager(cameraId).xmGetCameraVersion(getCameraVersionListener);
    }

    /**
     * Refreshes the order info from the server and accepts calendar only if it falls within the
     * last validDays days.
     */
    public static void checkCloudValidity(final int cameraId, final Calendar calendar, final CloudResultCallback callback) {
        OnXmListener<XmCloudeOrderInfo> getOrderInfoListener = new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo result) {
                final int validDays = result.getValidDays();
                // Oldest allowed time in seconds; for example, validDays 7 subtracts 604800 from
                // now, so a query that begins eight days ago fails, and one that begins exactly at
                // the boundary also fails because the test is strict.
                int past = (int) (System.currentTimeMillis() / 1000 - (validDays * 24 * 60 * 60));
                long queryBegin = calendar.getTimeInMillis() / 1000;
                if (queryBegin > past) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(CloudResult.RESULT_ERR_CLOUD_ALARM_TIMEOUT);
                }
            }

            @Override
            public void onErr(XmErrInfo err) {
                // A failed refresh reports RESULT_ERR_UPDATE_CLOUD_FAIL rather than a timeout.
                callback.onFailure(CloudResult.RESULT_ERR_UPDATE_CLOUD_FAIL);
            }
        };
        XmSystemImpl.getInstance().xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(getOrderInfoListener);
    }

    // Downloads the day's cloud index file, modifies it for the start/end range and uploads it again.
    public static void prepareCloudClip(final int cameraId, final Calendar start, final Calendar end,
                                        final CloudResultCallback callback) {
        // A start on the current calendar day is rejected before any request is made.
        Calendar today = Calendar.getInstance();
        if (CalendarUtils.isSameDay(start,today)){
            callback.onFailure(CloudResult.RESULT_ERR_TODAY);
            return;
        }
        // Support, validity and credential run in that order, and each failure is forwarded with
        // its own reason unchanged.
        checkCloudSupport(cameraId, new CloudResultCallback() {
            @Override
            public void onSuccess() {
                checkCloudValidity(cameraId,start,new CloudResultCallback(){
                    @Override
                    public void onSuccess() {
                        final Time xmStartTime = new Time();
                        xmStartTime.set(start.getTimeInMillis());
                        // Success arrives through the credential callback, so this result callback
                        // only forwards failures and its onSuccess does nothing.
                        fetchCredential(xmStartTime, cameraId, new CloudResultCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(CloudResult cloudResult) {
                                callback.onFailure(cloudResult);
                            }
                        }, new CloudCredentialCallback() {
                            @Override
                            public void onCredential(final XmCloudCredentialInfo cred) {
                                // The account user name and the start day fix the local index path
                                // used by download, modify, upload and delete.
                                final String userName = XmSystemImpl.getInstance().xmGetCurAccount().getmUsername();
                                downloadIndexFile(userName, cameraId, cred, start, new CloudResultCallback() {
                                    @Override
                                    public void onSuccess() {
                                        final String localIndexFilePath = CloudPathUtil.getIndexFilePath(userName, cameraId, start);
                                        long[] dayRangeTemp = new long[2];
                                        // Element 0 of the array that fillDayRange fills is passed
                                        // to the modifier as the day start, along with the clip's
                                        // start and end in seconds.
                                        DateRangeUtils.fillDayRange(start, dayRangeTemp);
                                        long dayStart = dayRangeTemp[0];
                                        long the_st = start.getTimeInMillis() / 1000;
                                        long the_et = end.getTimeInMillis() / 1000;
                                        // The modifier is called synchronously on the downloaded
                                        // local file, so the upload starts only after it returns.
                                        XmSystemImpl.getInstance().xmModifyCloudIndexFile(the_st,the_et,localIndexFilePath,dayStart);

                                        uploadIndexFile(cameraId, userName, start, cred, new CloudResultCallback() {
                                            @Override
                                            public void onSuccess() {
                                                // The local copy is deleted after the upload whether
                                                // it succeeds or fails.
                                                FileUtils.deleteFile(localIndexFilePath);
                                                callback.onSuccess();
                                            }

                                            @Override
                                            public void onFailure(CloudResult cloudResult) {
                                                FileUtils.deleteFile(localIndexFilePath);
                                                callback.onFailure(cloudResult);
                                            }
                                        });

                                    }

                                    @Override
                                    public void onFailure(CloudResult cloudResult) {
                                        // A failed download skips the modify and upload steps and
                                        // reports RESULT_ERR_DOWNLOAD_FAIL.
                                        callback.onFailure(cloudResult);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(CloudResult cloudResult) {
                        callback.onFailure(cloudResult);
                    }
                });
            }
            @Override
            public void onFailure(CloudResult cloudResult) {
                callback.onFailure(cloudResult);
            }
        });
    }
    /**
     * The remote path is a compact-date directory plus a file name derived from it, and the local
     * path comes from CloudPathUtil; uploadIndexFile builds both paths the same way, so the round
     * trip stays on one file.
     */
    public static void downloadIndexFile(final String userName, final int cameraId, final XmCloudCredentialInfo cred, Calendar the_time,
                                         final CloudResultCallback callback) {
        String dayDirectoryName = DateFormatUtils.formatCompactDate(the_time.getTimeInMillis());
        final String remotePath = dayDirectoryName +"/"+ PrivacyTextUtils.getDayIndexFileName(dayDirectoryName);
        final String localIndexFilePath = CloudPathUtil.getIndexFilePath(userName, cameraId, the_time);
        final OnXmSimpleListener downLoadListener = new OnXmSimpleListener() {
            // retries a failed download up to two more times
            int retryCount = 2;
            @Override
            public void onSuc() {
                callback.onSuccess();
            }

            @Override
            public void onErr(XmErrInfo err) {
                // Post-decrement gives three attempts: errors see 2, then 1, then 0, and only the
                // third error reports failure. Each retry passes this same listener, so the
                // counter carries across attempts.
                if (retryCount-->0){
                    retryLater(() -> XmSystemImpl.getInstance().xmDowncloudFile(cameraId, cred, remotePath, localIndexFilePath, this));
                }else{
                    callback.onFailure(CloudResult.RESULT_ERR_DOWNLOAD_FAIL);
                }
            }

        };
        XmSystemImpl.getInstance().xmDowncloudFile(cameraId, cred, remotePath, localIndexFilePath, downLoadListener);
    }

    /**
     * Uses the same path derivation and retry rule as downloadIndexFile, sending the modified
     * local file back to the remote day path.
     */
    private static void uploadIndexFile(final int cameraId, final String userName, final Calendar start,
                            final XmCloudCredentialInfo credential, final CloudResultCallback callback) {
        String dayDirectoryName = DateFormatUtils.formatCompactDate(start.getTimeInMillis());
        final String remotePath = dayDirectoryName +"/"+ PrivacyTextUtils.getDayIndexFileName(dayDirectoryName);
        final String localIndexFilePath = CloudPathUtil.getIndexFilePath(userName, cameraId, start);
        OnXmSimpleListener uploadListener = new OnXmSimpleListener() {
            // retries a failed upload up to two more times
            int retryCount = 2;
            @Override
            public void onErr(XmErrInfo err) {
                if (retryCount-- > 0) {
                    retryLater(() -> XmSystemImpl.getInstance().xmUploadCloudIndexFile(cameraId, credential, remotePath, localIndexFilePath, this));
                } else {
                    callback.onFailure(CloudResult.RESULT_ERR_UPLOAD_FAIL);
                }
            }

            @Override
            public void onSuc() {
                callback.onSuccess();
            }
        };
        XmSystemImpl.getInstance().xmUploadCloudIndexFile(cameraId, credential, remotePath, localIndexFilePath, uploadListener);
    }

    /**
     * Requests a credential for the clip's start time; success goes to credentialCallback, and
     * only a final failure goes to callback.
     */
    private static void fetchCredential(final Time xmStartTime, final int cameraId, final CloudResultCallback callback, final CloudCredentialCallback credentialCallback) {
        OnXmListener<XmCloudCredentialInfo> fetchCredentialListener = new OnXmListener<XmCloudCredentialInfo>() {
            // retries a failed request up to two more times
            int retryCount = 2;
            @Override
            public void onSuc(XmCloudCredentialInfo credential) {
                credentialCallback.onCredential(credential);
            }

            @Override
            public void onErr(XmErrInfo err) {
                if (retryCount-- > 0) {
                    // Same three-attempt rule as the download, reusing this listener and its
                    // counter.
                    retryLater(() -> XmSystemImpl.getInstance().xmGetInfoManager(cameraId).xmGetCloudCredentialInfo(this, xmStartTime));
                } else {
                    callback.onFailure(CloudResult.RESULT_ERR_GET_CREDENTIAL_FAIL);
                }
            }
        };
        XmSystemImpl.getInstance().xmGetInfoManager(cameraId).xmGetCloudCredentialInfo(fetchCredentialListener, xmStartTime);
    }

    /**
     * onErr runs inside the failed SDK task, which refuses a new request as busy until it ends, so
     * a retry waits a second.
     */
    private static void retryLater(Runnable retry) {
        // Each retry gets a new main-looper Handler, so the retried request is issued from the
        // main thread.
        new Handler(Looper.getMainLooper()).postDelayed(retry, 1000);
    }
}
