/*
 * Carries one integer bind type to and from an Android Bundle under the key "bindType"; fromBundle
 * reads 0 when the key is absent.
 */
package com.pelrelio.activity.action.request;

import android.os.Bundle;

import com.pelrelio.activity.action.ActionParams;

public class BindTypeParams implements ActionParams {

    public int bindType;

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("bindType", bindType);
        return bundle;
    }

    public void fromBundle(Bundle bundle) {
        bindType = bundle.getInt("bindType");
    }
}
