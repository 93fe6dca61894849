/*
 * Lets the user view and change a camera's spoken-tip switches and three volume levels, then send
 * them back in one call. onCreate reads the camera id and calls initViews, which asks the device
 * for its current switch states and volumes and, separately, for its firmware version. Both
 * callbacks pass their results to the WeakHandler as messages, and the handler fills the views on
 * the main thread, where it was created. Done sends the edited values through saveVolumeSettings
 * and closes the screen, while Back closes it without sending. The fields videoSwitchState and
 * netVolumeState keep the last values read from the device so that a failed save can restore the
 * switches.
 */
package com.pelrelio.activity.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.myutil.VersionUtils;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmVolume.TipVolumeType;
import com.nordaren.core.model.XmVolume.VolumeValueType;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmVolumeSwitchListener;
import com.nordaren.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * handleError always returns false here, so every error path in this class falls back to the
 * generic operate_err toast.
 */
public class DeviceSoundControlActivity extends BaseActivity implements ErrorHandler{
    private PwSwitch netVolumeSwitch, videoSwitch;
    private SeekBar     talkSeekBar, broadcastSeekBar, micSeekBar;
    private TextView    microphoneText;
    private RelativeLayout          microphoneLayout;
    private FrameLayout             micSeparator;
    //默认值
    private boolean videoSwitchState, netVolumeState;

    /**
     * Read from the "device_camera_id" extra, defaulting to 0; every device call in this class
     * goes through AccountHolder.xmGetInfoManager(cameraId).
     */
    private int cameraId;

    /**
     * Must run after cameraId and handler are set in onCreate, because it starts both device
     * requests and their callbacks post to handler.
     */
    private void initViews(){
        setCommonTitle(R.string.sound_setting);
        findClickableView(R.id.btn_common_title_next);
        AutoFitTextView nextButton = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(getResources().getString(R.string.done));

        microphoneText    = (TextView) findViewById(R.id.tv_microphone);
        microphoneLayout  = (RelativeLayout) findViewById(R.id.rv_microphone);
        micSeparator      = (FrameLayout) findViewById(R.id.sep_micro);

        videoSwitch       = (PwSwitch) findViewById(R.id.video_switch_btn);
        netVolumeSwitch   = (PwSwitch) findViewById(R.id.device_connect_net_volume_switch);

        talkSeekBar       = (SeekBar) findViewById(R.id.ctrl_talk_seekBar);
        broadcastSeekBar  = (SeekBar) findViewById(R.id.ctrl_broadcast_seekBar);
        micSeekBar        = (SeekBar) findViewById(R.id.ctrl_mic_seekBar);
        // Device values are written straight into setProgress, and SeekBar clamps progress into
        // 0..max, so a device value of 120 shows as 100 and saved values always lie in 0..100.
        talkSeekBar.setMax(100);
        broadcastSeekBar.setMax(100);
        micSeekBar.setMax(100);

        // The result arrives as two maps, switch states and volume levels; onSuc hands each one to
        // the handler instead of touching views inside the callback.
        AccountHolder.xmGetInfoManager(cameraId).xmGetVolumeState(new OnXmVolumeSwitchListener() {
            @Override
            public void onErr(XmErrInfo obj) {
                // Without the device's values Done would overwrite them with the defaults, so the
                // screen closes.
                if (!handleError(obj.errId, obj.errCode)) {
                    ToastUtil.showToast(DeviceSoundControlActivity.this, R.string.operate_err);
                }
                finish();
            }

            @Override
            public void onSuc(HashMap<TipVolumeType, Boolean> obj, HashMap<VolumeValueType, Integer> obj1) {
                // Message 0 carries the switch map and message 1 the volume map; both go to the
                // same handler, so they are applied in this order.
                Message msg1 = handler.obtainMessage(0);
                msg1.obj = obj;
                handler.sendMessage(msg1);
                Message msg2 = handler.obtainMessage(1);
                msg2.obj = obj1;
                handler.sendMessage(msg2);
            }
        });

        // Runs alongside the volume request; its result only decides whether the microphone row
        // stays visible.
        requestCameraVersion();

    }

    private void requestCameraVersion(){
        AccountHolder.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                //不支持
                handler.sendMessage(handler.obtainMessage(2));
            }

            @Override
            public void onSuc(Object o) {
                handleVersion((String)o);
            }

            void handleVersion(String s) {
                // When isSupportedVersion(2, s) is true the microphone controls are hidden through
                // message 2; when it is false nothing is sent and they stay visible. A failed
                // version request also hides them.
                boolean b = VersionUtils.isSupportedVersion(2,s);
                if(b){
                    //隐藏microphone
                    handler.sendMessage(handler.obtainMessage(2));
                }else{
                    //显示microphone
                }
            }

        });
    }

    /**
     * Created in onCreate before initViews runs, so the device callbacks that post to it always
     * find it set.
     */
    private WeakHandler handler;
    /**
     * Holds the activity only through a WeakReference, so pending messages do not keep a closed
     * screen in memory.
     */
    private static class WeakHandler extends Handler {
        WeakReference<DeviceSoundControlActivity> activityRef;

        WeakHandler(DeviceSoundControlActivity activity){
            activityRef = new WeakReference<DeviceSoundControlActivity>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Messages that arrive after the activity has been garbage-collected are discarded
            // here instead of reaching handleMessage.
            if(activityRef.get()==null){
                return;
            }
            super.dispatchMessage(msg);
        }

        // 0: tip switch states, 1: volume values, 2: hide the microphone controls
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    HashMap<TipVolumeType, Boolean> map = (HashMap<TipVolumeType, Boolean>) msg.obj;
                    boolean netVolumeState = false, ddState = false;
                    for(TipVolumeType v: map.keySet()){
                        switch (v){
                            // StreamType drives the video switch directly, and the shown value is
                            // also stored as videoSwitchState for restoring after a failed save.
                            case StreamType:
                                activityRef.get().videoSwitch.setState(map.get(v));
                                activityRef.get().videoSwitchState = activityRef.get().videoSwitch.getState();
                                break;
                            // NetConnect and NetConnectErr share one on-screen switch, which is on
                            // when either is true. Example: NetConnect false and NetConnectErr
                            // true leave netVolumeState true whichever key the loop meets first.
                            case NetConnect:
                                if(map.get(v)==true||netVolumeState==true){
                                    netVolumeState = true;
                                }else{
                                    netVolumeState = false;
                                }
                                break;
                            case NetConnectErr:
                                if(map.get(v)==true||netVolumeState==true){
                                    netVolumeState = true;
                                }else{
                                    netVolumeState = false;
                                }
                                break;
                            case UpgradeStart:
                                if(map.get(v)==true||ddState==true){
                                    ddState = true;
                                }else{
                                    ddState = false;
                                }
                                break;
                            case UpgradeSuc:
                                if(map.get(v)==true||ddState==true){
                                    ddState = true;
                                }else{
                                    ddState = false;
                                }
                                break;
                            case DingDong:
                                if(map.get(v)==true||ddState==true){
                                    ddState = true;
                                }else{
                                    ddState = false;
                                }
                                break;
                            case SsidInput:
                                if(map.get(v)==true||ddState==true){
                                    ddState = true;
                                }else{
                                    ddState = false;
                                }
                                break;
                            case PswErr:
                                if(map.get(v)==true||ddState==true){
                                    ddState = true;
                                }else{
                                    ddState = false;
                                }
                                break;
                        }
                        // Runs once per key, so the switch and field are rewritten on every pass;
                        // after the loop they hold the OR of both network tips, or false if
                        // neither key was present. An empty map leaves them untouched.
                        activityRef.get().netVolumeSwitch.setState(netVolumeState);
                        activityRef.get().netVolumeState                = netVolumeState;
                    }
                    break;
                case 1:
                    HashMap<VolumeValueType, Integer> map1 = (HashMap<VolumeValueType, Integer>) msg.obj;

                    for(VolumeValueType v: map1.keySet()){
                        SeekBar bar     = null;
                        switch (v){
                            case TipVolume:
                                bar         = activityRef.get().broadcastSeekBar;
                                break;
                            case IntercomVolume:
                                bar         = activityRef.get().talkSeekBar;
                                break;
                            case MicVolume:
                                bar         = activityRef.get().micSeekBar;
                                break;
                            // Keys with no matching bar are skipped here, so bar is never null
                            // when setProgress runs.
                            default:
                                continue;
                        }
                        bar.setProgress(map1.get(v));
                    }
                    break;
                case 2:
                    activityRef.get().microphoneText.setVisibility(View.GONE);
                    activityRef.get().microphoneLayout.setVisibility(View.GONE);
                    activityRef.get().micSeparator.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Builds the full tip map sent on save. Only StreamType and the two network tips come from the
     * switches, with NetConnect and NetConnectErr both taking the one network switch. Welcome,
     * UpgradeStart, UpgradeSuc, SsidInput, DingDong and PswErr are always sent as true.
     */
    private HashMap<TipVolumeType, Boolean> buildTipSwitchMap() {
        HashMap<TipVolumeType,Boolean> map =new HashMap<>();
        map.put(TipVolumeType.StreamType,videoSwitch.getState());
        map.put(TipVolumeType.Welcome,true);
        map.put(TipVolumeType.NetConnect,netVolumeSwitch.getState());
        map.put(TipVolumeType.NetConnectErr,netVolumeSwitch.getState());
        map.put(TipVolumeType.UpgradeStart,true);
        map.put(TipVolumeType.UpgradeSuc,true);
        map.put(TipVolumeType.SsidInput,true);
        map.put(TipVolumeType.DingDong,true);
        map.put(TipVolumeType.PswErr,true);
        return map;
    }

    /**
     * Sends the three slider positions and buildTipSwitchMap in a single
     * xmSetVolumeSwitchAndValues call. The bar-to-key pairing (broadcast to TipVolume, talk to
     * IntercomVolume, mic to MicVolume) mirrors handler case 1.
     */
    private void saveVolumeSettings() {
        HashMap<VolumeValueType, Integer> Map = new HashMap<>();
        Map.put(VolumeValueType.TipVolume, broadcastSeekBar.getProgress());
        Map.put(VolumeValueType.IntercomVolume,talkSeekBar.getProgress());
        Map.put(VolumeValueType.MicVolume, micSeekBar.getProgress());
        AccountHolder.xmGetInfoManager(cameraId).xmSetVolumeSwitchAndValues(new OnXmSimpleListener() {

            @Override
            public void onSuc() {

            }

            @Override
            public void onErr(XmErrInfo obj) {
                if(!handleError(obj.errId, obj.errCode)) {
                    ToastUtil.showToast(DeviceSoundControlActivity.this, R.string.operate_err);
                }
                // On failure the switches go back to the values last read from the device, which
                // handler case 0 keeps in videoSwitchState and netVolumeState.
                videoSwitch.setState(videoSwitchState);
                netVolumeSwitch.setState(netVolumeState);
            }
        }, Map,buildTipSwitchMap());
    }

    @Override
    public boolean handleError(int operationType, int errorCode) {
        return false;
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            // No break: Done starts the save and then falls through to the Back case, so the
            // screen closes without waiting for the save result.
            case R.id.btn_common_title_next:
                saveVolumeSettings();
            case R.id.btn_bar_back:
                finish();
                applyFinishTransition();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_sound_control);

        // With no current account the screen closes before the handler or any device request is
        // set up.
        if(AccountHolder.xmGetCurAccount() == null){
            finish();
            return;
        }

        handler = new WeakHandler(this);

        cameraId =getIntent().getIntExtra("device_camera_id",0);
        initViews();
        registerErrorHandler(this);
    }
}
