/*
 * Runs the wait screen for access-point binding. Creating the view starts a 120-second countdown
 * and a background BindThread. The thread sends the bind info with the Wi-Fi DHCP gateway, then
 * polls once a second for a device UUID keyed by the MD5 of userId plus SSID, and binds it through
 * xmSystem. Each countdown tick posts a message to ProgressHandler, which updates the round
 * progress bar or shows a timeout dialog. The volatile cancelled flag, set by stopWaiting, stops
 * both the timer and the polling loop. A successful bind reports the UUID to the host through
 * onSsidReady.
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceCallback;
import com.pelrelio.activity.addDevice.BindInfoProvider;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.progressbar.PwRoundProgressBar;
import com.nordaren.core.model.XmBindInfo;
import com.nordaren.core.model.XmIotBindState;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.timer.RepeatTimer;
import com.nordaren.utils.log.LogUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BindApStartFragment extends BaseFragment {
    WaitViews waitViews;
    AddDeviceCallback bindCallback;
    BindInfoProvider bindInfoProvider;
    DeviceInfo netUtil;

    /**
     * Written by BindThread when a UUID is found, and read by notifyBound through a runnable
     * posted to progressHandler.
     */
    String deviceUuid;

    /**
     * Both the countdown length and the progress bar maximum.
     */
    private int timeoutSeconds = 120;
    private int elapsedSeconds = 0;
    /**
     * Volatile because stopWaiting writes it from the UI thread, BindThread or onDestroy, while
     * BindThread and the timer read it.
     */
    private volatile boolean cancelled;
    private CountdownTask countdown;
    private BindThread bindThread;
    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs the fragment.
     */
    private ProgressHandler progressHandler = new ProgressHandler(this);

    private static class ProgressHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a destroyed fragment reachable.
         */
        WeakReference<BindApStartFragment> fragmentRef;

        ProgressHandler(BindApStartFragment page) {
            fragmentRef = new WeakReference<>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message when the fragment is gone or not visible, for example a timeout
            // that fires after the user has left the screen.
            if (fragmentRef.get() == null
                    || fragmentRef.get().isVisible() == false) {
                return;
            }

            // Message 1000 carries the remaining seconds in arg1. Message 1001 is sent once, when
            // the countdown reaches the total.
            switch (msg.what) {
                case 1000:
                    fragmentRef.get().waitViews.progressBar.setProgress(msg.arg1);
                    break;
                case 1001:
                    fragmentRef.get().showTimeoutDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes of key and writes each byte as two lowercase hex digits, 32
     * characters in all. For example, byte 0x0A gives "a", which is padded to "0a". If either
     * exception is caught, the method returns "".
     */
    public static String md5(String key) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(key.getBytes("UTF-8"));
            byte[] bytes = md5.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & bytes[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & bytes[i]));
                }
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException exc) {

        } catch (UnsupportedEncodingException e) {

        }
        return "";
    }

    /**
     * Joins the decimal userId and the ssid with no separator; userId 42 and ssid "Home" hash the
     * string "42Home". BindThread polls with this key.
     */
    private String md5Key(int userId, String ssid) {
        StringBuilder sb = new StringBuilder();
        sb.append(userId);
        sb.append(ssid);
        return md5(sb.toString());
    }

    /**
     * The return value tells BindThread whether to stop polling. A null state or a null result
     * from xmBindIotDevice returns false, so the loop retries after a second. A successful bind,
     * state 2 and any unrecognised state all return true.
     */
    private boolean bindDevice(String mac) {
        XmIotBindState xmIotBindState = xmSystem.xmGetIotBindState(mac);
        if (xmIotBindState == null) {
            LogUtil.error("AAAAAEEEEE", "bindIOTDevice fail! mac:" + mac);
            return false;
        }

        if (xmIotBindState.getBindState() == 0
                || xmIotBindState.getBindState() == 1) {
            // notifyBound is posted to progressHandler, so the host callback runs on the handler's
            // thread rather than on BindThread.
            if (xmSystem.xmBindIotDevice(deviceUuid, mac) != null) {
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyBound();
                    }
                });

                return true;
            } else {
                return false;
            }
        } else if (xmIotBindState.getBindState() == 2) {
            ToastUtil.showToast(activity, "devise is already bind by others!");
        } else {
            LogUtil.error("AAAAAEEEEE", "bindIOTDevice fail! mac:" + mac + ", bindState:" + xmIotBindState.getBindState());
            ToastUtil.showToast(activity, "bind fail!");
        }
        // Reached for state 2 and for unrecognised states after the toast, which ends polling.
        return true;
    }

    /**
     * Confirming stops the countdown, signals BindThread and closes the host activity; cancelling
     * changes nothing.
     */
    private void setupCancelButton() {
        waitViews.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageDialog dialog = new MessageDialog(getContext());
                dialog.setMessageText(R.string.sure_to_quit_the_distribution_network);
                dialog.setCancelButton(R.string.cancel, new CancelCallback() {
                    @Override
                    public void onCancel() {

                    }
                });
                dialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        stopWaiting();
                        activity.finish();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Runs from message 1001. By then the countdown has already stopped itself, but BindThread
     * keeps polling until the user confirms here, because only stopWaiting sets cancelled.
     */
    private void showTimeoutDialog() {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessageText("绑定设备超时！");
        dialog.initContent();
        dialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
            @Override
            public void onConfirm() {
                stopWaiting();
            }
        });
        dialog.show();
    }

    /**
     * Called from BindThread, so the dialog is built on the UI thread, and only while the fragment
     * is still visible.
     */
    private void showConnectFailDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(isVisible()){
                    MessageDialog dialog = new MessageDialog(activity);
                    dialog.setTitleText(R.string.dialog_title).setMessageText(R.string.iot_connect_fail).setConfirmButton(activity.getResources().getString(R.string.confirm), new ConfirmListener() {
                        @Override
                        public void onConfirm() {

                        }
                    });
                    dialog.setPersistent(false);
                    dialog.show();
                }
            }
        });
    }

    private void notifyBound() {
        bindCallback.onSsidReady(deviceUuid);
    }

    /**
     * Each tick adds one second, posts the remaining time, and at the total stops itself and posts
     * the timeout message. startWaiting schedules it every 1000 ms. The constructor clears
     * elapsedSeconds.
     */
    private class CountdownTask extends RepeatTimer {

        public CountdownTask() {
            super(true);
            elapsedSeconds = 0;
        }

        @Override
        public void onTimer() {
            // A tick that runs after stopWaiting stops the timer and posts nothing.
            if (isCancelled()) {
                countdown.stop();
                return;
            }
            int totalSeconds = timeoutSeconds;
            elapsedSeconds++;
            Message msg = progressHandler.obtainMessage();
            msg.what = 1000;
            // With the 120-second total, the first tick sends 119, and the 120th sends 0 and is
            // followed by message 1001.
            msg.arg1 = totalSeconds - elapsedSeconds;
            progressHandler.sendMessage(msg);

            if (elapsedSeconds >= totalSeconds) {
                countdown.stop();
                elapsedSeconds = 0;
                progressHandler.sendEmptyMessage(1001);
            }
        }
    }

    /**
     * Resets the flag and counter before scheduling, so the first tick sees an active wait.
     * Requires countdown to exist, which onViewCreated creates before calling this. A new
     * BindThread starts on each call. The prompt is set through runOnUiThread, so callers may be
     * on any thread.
     */
    void startWaiting() {
        cancelled = false;
        elapsedSeconds = 0;
        countdown.scheduleRepeating(1000L, true);
        bindThread = new BindThread();
        bindThread.start();

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitViews.showWaitPrompt();
            }
        });
    }

    /**
     * Called from the cancel and timeout dialogs, from BindThread and from onDestroy. It does not
     * interrupt BindThread; the thread exits at its next loop check, after at most one 1000 ms
     * sleep plus any call that is already running. The UI reset is posted to the UI thread.
     */
    void stopWaiting() {
        cancelled = true;
        elapsedSeconds = 0;
        countdown.stop();

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refills the bar to the full total and restores the wait prompt.
                waitViews.resetProgress(timeoutSeconds);
            }
        });
    }

    boolean isCancelled() {
        return cancelled;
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
    public void onDestroy() {
        // Stops the timer and signals BindThread before the fragment goes away.
        stopWaiting();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        waitViews = new WaitViews();
        waitViews.findViews(view);
        waitViews.resetProgress(timeoutSeconds);
        waitViews.moreButton.setVisibility(View.INVISIBLE);
        setupCancelButton();
        // Must exist before startWaiting, which schedules it.
        countdown = new CountdownTask();
        netUtil = new DeviceInfo(activity);
        startWaiting();
    }

    class BindThread extends Thread {

        public BindThread() {

        }

        @Override
        public void run() {
            // Reads the DHCP gateway of the current Wi-Fi connection as an int and stores it as
            // bindIpInt before the bind info is sent.
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo df = wifi.getDhcpInfo();
            XmBindInfo bindInfo = bindInfoProvider.getBindInfo();
            bindInfo.bindIpInt = df.gateway;
            AppLog.log("AP bind param:mBindInfo.mgrIp:" + bindInfo.mgrIp + ", mBindInfo.userId:" + bindInfo.userId + ", mBindInfo.domain:" + bindInfo.domain);
            // If the send fails, the countdown stops and the failure dialog is shown, and polling
            // never starts.
            if (!XmSystemImpl.getInstance().sendApBindInfo(bindInfo)) {
                stopWaiting();
                showConnectFailDialog();
                return;
            }
            String key = md5Key(bindInfo.userId, bindInfo.ssid);
            // Polls about once a second until the wait is cancelled or bindDevice returns true; an
            // empty UUID just waits another second.
            while (!isCancelled()) {
                String mac = xmSystem.xmGetIotUuidBykey(key);
                if (FileNameUtils.isNotEmpty(mac)) {
                    // Set before bindDevice, because the runnable that bindDevice posts reads
                    // deviceUuid.
                    deviceUuid = mac;
                    if (bindDevice(mac)) {
                        stopWaiting();
                        break;
                    }
                }
                try {
                    // An interrupted sleep is only logged, and the loop carries on to check
                    // cancelled.
                    Thread.sleep(1000);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * Views of iot_ap_bind_wait, looked up once by findViews.
     */
    private static class WaitViews {
        private RelativeLayout layout;
        private ImageButton backButton;
        private ImageView icon;
        private AutoFitTextView titleView;
        private ImageButton moreButton;
        private PwRoundProgressBar progressBar;
        private TextView promptView;

        public void findViews(View parent) {
            layout = (RelativeLayout) parent.findViewById(R.id.vTitleAll);
            backButton = (ImageButton) parent.findViewById(R.id.btn_bar_back);
            icon = (ImageView) parent.findViewById(R.id.iv_title_icon);
            titleView = (AutoFitTextView) parent.findViewById(R.id.tv_bar_title);
            moreButton = (ImageButton) parent.findViewById(R.id.vMore);
            progressBar = (PwRoundProgressBar) parent.findViewById(R.id.vProgress);
            promptView = (TextView) parent.findViewById(R.id.vPrompt);
        }

        public void showWaitPrompt() {
            promptView.setText(R.string.wait_for_device_connect);
        }

        public void resetProgress(int total) {
            setProgressMax(total);
            promptView.setText(R.string.wait_for_device_connect);
        }

        /**
         * The bar starts full in reverse mode, and message 1000 lowers it each second toward 0.
         */
        public void setProgressMax(int max) {
            progressBar.setMax(max);
            progressBar.setProgress(max);
            progressBar.setReverse(true);
        }
    }
}
