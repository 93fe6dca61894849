/*
 * Reports PTZ progress: errors, the end of picture fetching, the path of the union result,
 * security events, each sub-picture as a Bitmap with its bytes, and the position.
 */
package com.nordaren.core.sysInterface;

import android.graphics.Bitmap;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmSecurityEvent;

public interface OnPTZProcessListener {
    void onPTZError(XmErrInfo errInfo);

    void onPictureFetchOver();

    void onUnionOver(String path);

    void onSecurityEventCb(XmSecurityEvent event);

    void onGetPTZSubPicture(Bitmap bitmap, byte[] data);

    void onGetPTZPos(int pos);
}
