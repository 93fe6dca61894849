/*
 * Runs the camera search screen. onCreate hands the Wi-Fi name and password from the intent to the
 * binder manager and posts a one-second tick that counts the ring down. Whichever ending comes
 * first calls stopWork: the tick reaching TIMEOUT, a bind callback, back, or destroy. stopWork
 * sets done, removes the tick, detaches the listener and ends the SDK work. Listener callbacks are
 * posted to handler, and done is checked there, so later reports after an outcome change nothing.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceConfigFailuredActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.progressbar.PwRoundProgressBar;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmBinderManager;
import com.nordaren.core.sysInterface.OnXmBindListener;
import com.nordaren.utils.ToastUtil;

/**
 * Sends "ssid" and "psw" to the camera by smart link and sound wave and binds the camera that
 * then reports, for at most TIMEOUT seconds. Results for AddDeviceUserTipClose: 1 added (the
 * encryption and name screen follows), 3 failed (the failure page follows, the add screens
 * close), 6 left by the user.
 */
public class AddDeviceConfigSearchActivity extends BaseActivity {
    /**
     * Seconds before the search gives up; also the ring's max, so one unit of progress is one
     * second.
     */
    private static final int TIMEOUT = 120;
    private IXmBinderManager binderManager;
    private PwRoundProgressBar progressBar;
    /**
     * Seconds elapsed, advanced only by tick; the ring shows TIMEOUT - seconds, e.g. 120 - 30 = 90
     * after half a minute.
     */
    private int seconds = 0;
    /**
     * Set only by stopWork; each ending checks it, so a queued callback or back press after an
     * outcome does no second stop.
     */
    private boolean done = false;

    /**
     * Re-posts itself every second until seconds reaches TIMEOUT; that run sets the ring to 0 and
     * calls fail instead of re-posting.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            progressBar.setProgress(TIMEOUT - seconds);
            if (seconds >= TIMEOUT) {
                fail();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_config_search);
        // The screen needs the current account; with none it closes before the binder manager or
        // the timer is touched.
        if (AccountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }
        setBarTitle(R.string.configure_camera);
        findView(R.id.btn_bar_back);
        progressBar = (PwRoundProgressBar) findViewById(R.id.round_bar_config);
        progressBar.setMax(TIMEOUT);
        progressBar.setProgress(TIMEOUT);
        progressBar.setReverse(true);
        binderManager = AccountHolder.xmGetBinderManager();
        // The listener is attached before beginWork starts, so reports from the very start of the
        // work reach it.
        binderManager.setOnBindListener(bindListener);
        binderManager.beginWork(this, getIntent().getStringExtra("ssid"), getIntent().getStringExtra("psw"));
        // The first tick comes one second after start, keeping the count in step with the ring set
        // to TIMEOUT above.
        handler.postDelayed(tick, 1000);
    }

    /**
     * Marks done first so posted callbacks are ignored, stops the countdown, then detaches the
     * listener before exitAllWork so the SDK stops calling into this screen.
     */
    private void stopWork() {
        done = true;
        handler.removeCallbacks(tick);
        binderManager.setOnBindListener(null);
        binderManager.exitAllWork();
    }

    /**
     * Timeout and bind errors end here: the failure page opens and result 3 reaches the caller.
     */
    private void fail() {
        stopWork();
        startActivity(new Intent(this, AddDeviceConfigFailuredActivity.class));
        setResult(3);
        finish();
    }

    @Override
    public void onBackPressed() {
        // binderManager is null when onCreate closed early for lack of an account; done is true
        // when an outcome already stopped the work.
        if (binderManager != null && !done) {
            stopWork();
        }
        // Result 6 is set whether or not the work was still running.
        setResult(6);
        finish();
        animateBackward();
    }

    @Override
    protected void onViewClick(int id) {
        if (id == R.id.btn_bar_back) {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a destroy with no outcome and no back press, so the SDK work and the tick do not
        // outlive the screen.
        if (binderManager != null && !done) {
            stopWork();
        }
    }

    /** Called on SDK threads; the camera reports every second, so only the first outcome counts. */
    private final OnXmBindListener bindListener = new OnXmBindListener() {
        @Override
        public void addErr(String uuid, XmErrInfo errInfo) {
            // Posted to the main thread, where the done check and fail run.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!done) {
                        fail();
                    }
                }
            });
        }

        @Override
        public void addedByOther(String uuid, String otherUserName) {
            // A camera bound to another user ends as a failure; addErr does not read its error
            // info, so null is passed.
            addErr(uuid, null);
        }

        @Override
        public void addedBySelf(String uuid, String masterUserName) {
            // A camera of this account that was reset is back on the network: nothing to bind.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Result 1, as for a new bind, but no password screen is opened, only a toast.
                    if (!done) {
                        stopWork();
                        ToastUtil.show(AddDeviceConfigSearchActivity.this, R.string.ap_add_dev_added);
                        setResult(1);
                        finish();
                    }
                }
            });
        }

        @Override
        public void addedSuccess(final XmDevice device) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!done) {
                        stopWork();
                        Intent intent = new Intent(AddDeviceConfigSearchActivity.this, AddDeviceSetPswActivity.class);
                        // The bound device goes to the password screen as a serialized extra under
                        // "xmdevice".
                        intent.putExtra("xmdevice", device);
                        startActivity(intent);
                        animateForward();
                        setResult(1);
                        finish();
                    }
                }
            });
        }

        // This report does not end the search; the timeout or another callback still does.
        @Override
        public void onDevConnectMgrErr(String uuid) {
        }
    };
}
