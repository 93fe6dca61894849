package com.pelrelio.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Obtains the Firebase (GCM) push token for accounts that use it.
 */
public class GcmTokenManager {
    private static final GcmTokenManager instance = new GcmTokenManager();
    private TokenCallback tokenCallback;

    public interface TokenCallback {
        void onTokenReceived(String token);

        void onTimeout();
    }

    public static GcmTokenManager getInstance() {
        return instance;
    }

    public void setTokenCallback(TokenCallback callback) {
        tokenCallback = callback;
    }

    /** Answers through the callback: the token, or a time-out when Firebase has none. */
    public void requestToken(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (tokenCallback == null) {
            return;
        }
        if (token != null) {
            tokenCallback.onTokenReceived(token);
        } else {
            tokenCallback.onTimeout();
        }
    }
}
