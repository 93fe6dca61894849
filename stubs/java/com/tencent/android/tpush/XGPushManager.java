// Stand-in for the Tencent XG push manager (a host service): registration always succeeds and
// answers through the callback with a token made from the app package and the account.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {
    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        String token = "xg-" + Integer.toHexString((context.getPackageName() + "/" + account).hashCode());
        callback.onSuccess(token, 0);
    }
}
