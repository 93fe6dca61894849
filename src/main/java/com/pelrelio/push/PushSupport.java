package com.pelrelio.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Whether Firebase (GCM) push can be used on this device.
 */
public class PushSupport {
    private static final PushSupport instance = new PushSupport();

    public static PushSupport getInstance() {
        return instance;
    }

    public boolean isPushSupported(Context context) {
        return FirebaseInstanceId.getInstance().getToken() != null;
    }
}
