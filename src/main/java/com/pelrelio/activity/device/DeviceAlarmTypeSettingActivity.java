/*
 * Lets the user turn a camera's alarm off or choose between two alarm modes, then writes the
 * choice to the device. initView wires the views and asks the info manager for the current switch
 * state. The reply fills alarmInfo, checks the matching switch option and calls updateAlarmState,
 * which both sets alarmInfo's state and redraws the two mode rows. Switch toggles and row taps
 * also go through updateAlarmState, so alarmInfo holds the pending choice that the Done button
 * passes to saveAlarmSwitch. Turning the alarm on first fetches the device's TF cards and goes
 * ahead only when at least one exists.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.checkBox.CheckGroup;
import com.pelrelio.widget.checkBox.model.CheckGroup2;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceAlarmTypeSettingActivity extends BaseActivity {

    private AutoFitTextView doneButton;
    private RelativeLayout normalAlarmLayout;
    private RelativeLayout pirAlarmLayout;
    private ImageView normalAlarmIcon;
    private ImageView pirAlarmIcon;
    /**
     * Null until the switch-state reply arrives. The switch listener, updateAlarmState and
     * saveAlarmSwitch each check it, so changes made before then are ignored or toasted as a
     * timeout.
     */
    private XmAlarmInfo alarmInfo;
    /**
     * Set to the same instance as alarmInfo when the state loads, so later setState calls show
     * through both fields.
     */
    private XmAlarmInfo savedAlarmInfo;
    private IXmInfoManager infoManager;
    private CheckGroup checkGroup;
    /**
     * The switch labels in order: index 0 is the on label and index 1 the off label, matching the
     * positions the change listener handles.
     */
    private ArrayList<CharSequence> options;
    private CheckGroup2 optionWrapper;
    private int cameraId;
    private FrameLayout normalHideLayer;
    private FrameLayout pirHideLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_alarm_type_setting);
        // With no current account the method returns after setting the layout, so initView never
        // runs and no state is loaded.
        if(AccountHolder.xmGetCurAccount() == null){
            return;
        }
        // Defaults to 0 when the caller passes no camera id.
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        options = new ArrayList<>();
        infoManager = AccountHolder.xmGetInfoManager(cameraId);
        initView();
    }

    private void initView(){
        setTitleText(R.string.alarm_type_setting);
        doneButton = (AutoFitTextView) findClickableView(R.id.btn_common_title_next);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(getResources().getString(R.string.done));
        normalAlarmLayout = (RelativeLayout) findClickableView(R.id.lay_normal_alarm);
        pirAlarmLayout = (RelativeLayout) findClickableView(R.id.lay_pir_alarm);
        normalAlarmIcon = (ImageView) findViewById(R.id.iv_normal_alarm);
        pirAlarmIcon = (ImageView) findViewById(R.id.iv_pir_alarm);
        normalHideLayer = (FrameLayout) findViewById(R.id.hide_normal);
        pirHideLayer = (FrameLayout) findViewById(R.id.hide_pir);

        findClickableView(R.id.btn_bar_back);
        checkGroup = (CheckGroup) findViewById(R.id.alarm_switch);
        options.add(getResources().getString(R.string.alarm_switch_on));
        options.add(getResources().getString(R.string.alarm_switch_off));

        // The wrapper is set on the group again after each check change below so that the group
        // redraws.
        optionWrapper = new CheckGroup2(true);
        optionWrapper.addTexts(options);
        checkGroup.setOptionWrapper(optionWrapper);

        checkGroup.setOnChangeListener(new CheckGroup.CheckGroupListener() {
            @Override
            public void onChanged(AdapterView<?> parent, View view, final int position) {
                // Switch changes made before the state has loaded are ignored.
                if(alarmInfo != null){
                    // Position 0 (on) does not set a state directly. It first fetches the TF card
                    // list, and the mode becomes 2 only if a card is present.
                    if(position == 0){
                        showLoading();

                        infoManager.xmGetTFCard(new OnXmListener() {
                            public void onTfCards(final List<XmTFCard> cards) {
                                hideLoading();
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With no card, the switch is forced back to position 1
                                        // and a failure toast is shown; alarmInfo keeps its
                                        // previous state.
                                        if(cards.size() == 0){
                                            //IPC sdcard is not exist
                                            optionWrapper.check(new Integer[]{1});
                                            optionWrapper.uncheck(0);
                                            checkGroup.setOptionWrapper(optionWrapper);
                                            ToastUtil.showToast(DeviceAlarmTypeSettingActivity.this, R.string.start_alert_failed);
                                        }else if(cards.size()> 0){
                                            // A card exists, so turning the alarm on selects state
                                            // 2, the PIR row.
                                            updateAlarmState(2);
                                        }
                                    }
                                });

                            }
                            @Override
                            public void onErr(XmErrInfo errInfo) {
                                // On error the switch is also reset to the off position before the
                                // error is reported.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        optionWrapper.check(new Integer[]{1});
                                        optionWrapper.uncheck(0);
                                        checkGroup.setOptionWrapper(optionWrapper);
                                    }
                                });
                                hideLoading();
                                onError(errInfo.errId, errInfo.errCode);
                            }
                            // The manager reports results through onSuc; the cast assumes it
                            // passes the TF card list for this request.
                            @Override public void onSuc(Object o) {this.onTfCards((List<XmTFCard>) o);}
                        });
                    }else if(position == 1){
                        // Position 1 (off) maps to state 0 with no device check.
                        updateAlarmState(0);
                    }
                }

            }
        });

        infoManager.xmGetAlarmSwitchState(new OnXmListener() {
            // Called only from onSuc below, not by the listener interface directly.
            public void onAlarmInfo(final XmAlarmInfo alarmInfo) {
                DeviceAlarmTypeSettingActivity.this.alarmInfo = alarmInfo;
                savedAlarmInfo = alarmInfo;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // State 0 checks the off option, and states 1 and 2 both check the on
                        // option, because the rows show which mode is active. Other values leave
                        // the switch as it is.
                        switch(alarmInfo.getState()){
                            case 0:
                                optionWrapper.check(new Integer[]{1});
                                checkGroup.setOptionWrapper(optionWrapper);
                                break;
                            case 1:
                                optionWrapper.check(new Integer[]{0});
                                checkGroup.setOptionWrapper(optionWrapper);
                                break;
                            case 2:
                                optionWrapper.check(new Integer[]{0});
                                checkGroup.setOptionWrapper(optionWrapper);
                                break;
                            default:
                                break;
                        }
                        // Redraws the rows and writes the same state back into alarmInfo, which
                        // leaves the state unchanged.
                        updateAlarmState(alarmInfo.getState());
                    }
                });
            }
            @Override
            public void onErr(XmErrInfo errInfo) {
                onError(errInfo.errId, errInfo.errCode);
            }
            @Override public void onSuc(Object o) { this.onAlarmInfo((XmAlarmInfo) o); }
        });
    }

    /**
     * Sends the current alarmInfo to the device. Nothing happens if the manager or the loaded info
     * is missing. On success the state goes back to the caller under result code 3 and
     * "alarmtype", and a "com.xm.alarmswitchchange" broadcast carries cameraId.
     */
    private void saveAlarmSwitch(){
        if(infoManager != null){
            if(alarmInfo != null){
                infoManager.xmSetAlarmSwitchState(alarmInfo, new OnXmSimpleListener() {
                    @Override
                    public void onSuc() {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(DeviceAlarmTypeSettingActivity.this, DeviceSettingActivity.class);
                                intent.putExtra("alarmtype", alarmInfo.getState());
                                // The result is set before onBackPressed, so the caller receives
                                // code 3 with the new state when this screen closes.
                                DeviceAlarmTypeSettingActivity.this.setResult(3, intent);
                                onBackPressed();
                            }
                        });

                        // Sent from the callback itself, not through uiHandler, so it can go out
                        // before the screen has closed.
                        Intent intent=new Intent("com.xm.alarmswitchchange");
                        intent.putExtra("cameraId", cameraId);
                        DeviceAlarmTypeSettingActivity.this.sendBroadcast(intent);
                    }
                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        // The toast appears only when onError reports that it did not handle the
                        // error.
                        if(!onError(errInfo.errId, errInfo.errCode)){
                            ToastUtil.showToast(DeviceAlarmTypeSettingActivity.this, R.string.operate_err);
                        }
                    }
                });
            }
        }
    }


    /**
     * Applies a state to both alarmInfo and the rows. State 0 greys and locks both rows under
     * their hide layers. State 1 shows only the normal icon and state 2 only the PIR icon; both
     * unlock the rows and remove the hide layers. Any other value returns with no change. For
     * example, tapping the PIR row calls this with 2, so the next save sends state 2.
     */
    private void updateAlarmState(int state){
        if(alarmInfo == null){
            ToastUtil.showToast(this, R.string.connect_timeout);
            return;
        }
        switch(state){
            case 0:
                normalAlarmLayout.setClickable(false);
                pirAlarmLayout.setClickable(false);
                alarmInfo.setState(0);
                normalHideLayer.setVisibility(View.VISIBLE);
                pirHideLayer.setVisibility(View.VISIBLE);
                pirAlarmIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                normalAlarmIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                // Returns early so the hide layers shown above stay visible; the shared tail runs
                // only for states 1 and 2.
                return;
            case 1:
                normalAlarmLayout.setClickable(true);
                pirAlarmLayout.setClickable(true);
                alarmInfo.setState(1);
                pirAlarmIcon.clearColorFilter();
                normalAlarmIcon.clearColorFilter();
                normalAlarmIcon.setVisibility(View.VISIBLE);
                pirAlarmIcon.setVisibility(View.GONE);
                break;
            case 2:
                normalAlarmLayout.setClickable(true);
                pirAlarmLayout.setClickable(true);
                alarmInfo.setState(2);
                pirAlarmIcon.clearColorFilter();
                normalAlarmIcon.clearColorFilter();
                normalAlarmIcon.setVisibility(View.GONE);
                pirAlarmIcon.setVisibility(View.VISIBLE);
                break;
            default:
                return;
        }
        normalHideLayer.setVisibility(View.GONE);
        pirHideLayer.setVisibility(View.GONE);
    }

    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            // Row taps arrive only while the rows are clickable, and updateAlarmState turns that
            // off for state 0.
            case R.id.lay_pir_alarm:
                updateAlarmState(2);
                break;
            case R.id.lay_normal_alarm:
                updateAlarmState(1);
                break;
            case R.id.btn_common_title_next:
                // Done sends whatever state alarmInfo holds, including row changes that have not
                // been saved yet.
                saveAlarmSwitch();
            default:
                break;
        }
    }
}
