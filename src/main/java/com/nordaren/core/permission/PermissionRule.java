package com.nordaren.core.permission;

import com.nordaren.core.model.XmPermissonAction;

/**
 * The demo account may only watch; a local account has no cloud account to change, share or buy
 * with; on a camera shared to the user only watching and removing it are allowed.
 */
public class PermissionRule {

    private static boolean isWatching(XmPermissonAction a) {
        return a == XmPermissonAction.Ctrl_Playback || a == XmPermissonAction.Ctrl_SearchRemoteFile
                || a == XmPermissonAction.Ctrl_SwitchStream || a == XmPermissonAction.Ctrl_Talk
                || a == XmPermissonAction.Ctrl_360Union;
    }

    public boolean allows(PermissionRequest request) {
        XmPermissonAction a = request.getAction();
        if (request.getAccount().isDemo()) {
            return isWatching(a);
        }
        if (request.getAccount().isLocal() && (a == XmPermissonAction.Account_ModifyPsw
                || a == XmPermissonAction.CloudFile_Buy || a == XmPermissonAction.Ctrl_Share)) {
            return false;
        }
        if (request.getDevice() != null && request.getDevice().isShare()) {
            return isWatching(a) || a == XmPermissonAction.Ctrl_DeleteDevice;
        }
        return true;
    }
}
