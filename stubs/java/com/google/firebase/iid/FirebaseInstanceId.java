// Stand-in for Firebase's FirebaseInstanceId (a host service): the push token is made from this
// device's build fingerprint.
package com.google.firebase.iid;

import android.os.Build;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return "fcm-" + Integer.toHexString(String.valueOf(Build.FINGERPRINT).hashCode());
    }
}
