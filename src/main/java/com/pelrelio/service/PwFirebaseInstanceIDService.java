/*
 * Each time Firebase signals a token refresh, reads the new instance ID token, logs it and stores
 * it under one key in private shared preferences.
 */
package com.pelrelio.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelrelio.myutil.log.AppLog;

public class PwFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private void saveToken(String token) {
        SharedPreferences prefs = this.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
        // commit() writes synchronously. A null token stores null, which SharedPreferences treats
        // as removing the key.
        prefs.edit().putString("sp_key_gcm_token", token).commit();
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppLog.log("GCM Refreshed token: " + refreshedToken);

        saveToken(refreshedToken);
    }

}
