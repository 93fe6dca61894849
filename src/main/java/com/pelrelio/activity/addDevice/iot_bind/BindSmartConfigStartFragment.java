/*
 * Sending runs on a background thread started in onViewCreated. sendUntilBound does one round per
 * second: it broadcasts the AirKiss lengths and the key, then asks the server for a device filed
 * under that key. All UI work is posted to handler: the ring counts down, a bound device goes to
 * the host's onSsidReady, and a used-up loop finishes the activity. The volatile cancelled flag,
 * set by back or destroy, is how the UI thread stops the loop.
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceCallback;
import com.pelrelio.activity.addDevice.BindInfoProvider;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.widget.progressbar.PwRoundProgressBar;
import com.nordaren.core.model.XmBindInfo;
import com.nordaren.utils.FileNameUtils;

import java.nio.charset.Charset;

/**
 * Waiting page for quick (smart config) binding. Once a second the Wi-Fi name and password are
 * broadcast as AirKiss packet lengths, followed by the key md5(userId+ssid) under which the device
 * reports itself to the server; the device found by that key is then bound. After
 * timeoutSeconds the flow closes with result 9, which moves the user on to the AP tab.
 */
public class BindSmartConfigStartFragment extends BaseFragment {
    private static final String BROADCAST_IP = "255.255.255.255";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Both refer to the host activity, set by the casts in onAttach.
     */
    BindInfoProvider bindInfoProvider;
    AddDeviceCallback bindCallback;
    PwRoundProgressBar progressBar;
    /**
     * Written on the UI thread and read by the sending thread, hence volatile; checked before each
     * round and before the time-out result.
     */
    volatile boolean cancelled;
    /**
     * Number of one-second rounds, and the ring's max.
     */
    int timeoutSeconds = 60;

    public static BindSmartConfigStartFragment newInstance() {
        return new BindSmartConfigStartFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            bindInfoProvider = (BindInfoProvider) activity;
            bindCallback = (AddDeviceCallback) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.iot_ap_bind_wait, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_bar_title)).setText(R.string.iot_smart_mode);
        view.findViewById(R.id.vMore).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.btn_bar_back).setOnClickListener(this);
        progressBar = (PwRoundProgressBar) view.findViewById(R.id.vProgress);
        progressBar.setMax(timeoutSeconds);
        progressBar.setProgress(timeoutSeconds);
        progressBar.setReverse(true);
        // sendUntilBound blocks for up to timeoutSeconds with sleeps and network calls, so it runs
        // off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendUntilBound(bindInfoProvider.getBindInfo());
            }
        }).start();
    }

    /**
     * Back stops the broadcasts and returns to the Wi-Fi page.
     */
    @Override
    public void onClick(View v) {
        // The loop sees the flag at its next round check; a sleep already under way still runs out
        // first.
        cancelled = true;
        bindCallback.onNext();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void sendUntilBound(XmBindInfo info) {
        // Name and password go in as UTF-8 bytes; each int of the result is sent below as the
        // length of one UDP packet.
        int[] airkiss = xmSystem.xmGenAirKissData(info.ssid.getBytes(UTF8), info.password.getBytes(UTF8));
        // Built from user id and network name, so the same pair always gives the same key to look
        // up.
        String key = BindApStartFragment.md5(info.userId + info.ssid);
        // left counts down; with 60, rounds run for left = 60 down to 1 and the ring is set to 59
        // down to 0 after each.
        for (int left = timeoutSeconds; left > 0 && !cancelled; left--) {
            for (int len : airkiss) {
                // Only the packet length carries data; the payload is empty.
                xmSystem.xmSendUDPMsgToIotDevice(BROADCAST_IP, info.bindPort, len, "");
            }
            xmSystem.xmSendAirkissUDPMsgToIotDevice(BROADCAST_IP, "", info.bindPort, key);
            final String mac = xmSystem.xmGetIotUuidBykey(key);
            // The mac is passed as both arguments; an empty lookup or a null bind result leads to
            // another round.
            if (FileNameUtils.isNotEmpty(mac) && xmSystem.xmBindIotDevice(mac, mac) != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bindCallback.onSsidReady(mac);
                    }
                });
                // Returns before the time-out post, so a bound device never also produces result
                // 9.
                return;
            }
            // Ring value after this round, copied into a final so the posted Runnable can read it.
            final int remaining = left - 1;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(remaining);
                }
            });
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Result 9 is skipped if the user left by back or the fragment was destroyed
                // during the last round.
                if (!cancelled) {
                    activity.setResult(9);
                    activity.finish();
                }
            }
        });
    }
}
