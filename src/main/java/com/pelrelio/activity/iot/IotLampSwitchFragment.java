/*
 * Inflates the switch page and sends taps on vLampSwitch to the host activity's reset.
 */
package com.pelrelio.activity.iot;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrelio.R;
import com.pelrelio.base.BaseFragment;

/**
 * The lamp's switch page, shown while the lamp is off. Tapping the lamp asks the host to toggle
 * it through TouchCallback.reset.
 */
public class IotLampSwitchFragment extends BaseFragment {
    TouchCallback host;

    public static IotLampSwitchFragment newInstance() {
        return new IotLampSwitchFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Stays null when the host does not implement TouchCallback; onClick then does
            // nothing.
            host = (TouchCallback) activity;
        } catch (Exception ignored) {
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.iot_lamp_switch, container, false);
        // The fragment is the click listener, and only this view is wired to it, so every onClick
        // is a tap on the lamp.
        v.findViewById(R.id.vLampSwitch).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (host != null) {
            host.reset();
        }
    }
}
