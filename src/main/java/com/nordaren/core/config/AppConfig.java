package com.nordaren.core.config;

import android.content.Context;
import android.text.TextUtils;

import com.nordaren.core.model.XmAppType;
import com.nordaren.utils.AppUtils;

/**
 * App identity from the manifest's application meta-data XM_OS_TYPE_ID_KEY (int, an XmAppType
 * value) and XM_OS_TYPE_PREFIX_KEY (string).
 */
public class AppConfig {
    public static int appType;
    public static int appTypeId;
    public static String appTypePrefix = "";
    public static String prefix = "";
    public static String appTag = "";
    public static Context appContext;

    public static void load(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            appTypeId = Integer.parseInt(AppUtils.getMetaDataString(context, "XM_OS_TYPE_ID_KEY").trim());
        } catch (NumberFormatException e) {
            appTypeId = 0;
        }
        appType = appTypeId;
        appTypePrefix = prefix = appTag = AppUtils.getAppTag(context);
    }

    /**
     * True when load found a known app type and a prefix.
     */
    public static boolean isValid(Context context) {
        if (TextUtils.isEmpty(appTypePrefix)) {
            return false;
        }
        for (XmAppType t : XmAppType.values()) {
            if (t.value == appTypeId) {
                return true;
            }
        }
        return false;
    }
}
