/*
 * Drives one lamp-type IoT device by its camera id, with a power switch and three mode tabs (white
 * light, single colour, colour run), each mode shown as a reused fragment. Opening loads the
 * device config on a background task and merges it with a per-device JSON cache in
 * SharedPreferences, then shows either the current mode page or the switch page. The tab and
 * switch listeners send commands through accountHolder and then update lampModel and the tab
 * states. The TouchCallback methods send values to the device, or store them in lampModel and the
 * cache. A connection listener shows or hides a disconnected tip for as long as the activity is
 * alive.
 */
package com.pelrelio.activity.iot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.ActionLauncher;
import com.pelrelio.activity.action.request.CameraInfoParams;
import com.pelrelio.activity.action.request.IotDeviceParams;
import com.pelrelio.activity.action.result.DeviceResultPacker;
import com.pelrelio.activity.action.result.ResultCode;
import com.pelrelio.activity.action.result.ResultParamsBuilder;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.common.tab.FixTabLayout;
import com.pelrelio.widget.common.tab.tab_item.StateControlTabItemLayout;
import com.pelrelio.widget.common.tab.tab_item.TabEventListener;
import com.pelrelio.widget.common.tab.tab_item.TabItemUiUpdater;
import com.pelrelio.widget.common.tab.tab_item.TwoStateSwitchItemLayout;
import com.pelrelio.widget.common.tab.tab_item.TwoStateTabItemLayout;
import com.nordaren.core.model.XmIotControlModel;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class IotControlActivity extends BaseActivity implements TouchCallback {

    /**
     * Stays null until loadConfig's background task returns a config. The background thread and
     * the UI-thread callbacks both read and write it.
     */
    XmIotControlModel lampModel;
    IotViewHolder viewHolder;
    /**
     * Filled from the launching intent's extras in onCreate. cameraId keys every device call and
     * the cache entry, and cameraName can later be replaced by the result of the more screen.
     */
    CameraInfoParams cameraInfo;
    private TextView disconnectedTip;
    /**
     * Turns each connection change into message 101 (connected) or 102 (disconnected) for handler,
     * so the tip's visibility is only changed inside onMessage.
     */
    private OnXmMgrConnectStateChangeListener connectStateListener = new OnXmMgrConnectStateChangeListener() {
        @Override
        public void onChange(boolean isconnected) {
            LogUtil.debug("AAAAAEEEEE", "OnXmMgrConnectStateChangeListener === " + isconnected);

            if (isconnected) {
                handler.sendEmptyMessage(101);
            } else {
                handler.sendEmptyMessage(102);
            }
        }
    };
    /**
     * Receives the activity as ref instead of holding it directly. 101 hides the disconnected tip,
     * 102 shows it, and any other message is ignored.
     */
    Handler handler = new WeakHandler<IotControlActivity>(this) {
        @Override
        public void onMessage(IotControlActivity ref, Message msg) {
            switch (msg.what) {
                case 101:
                    ref.disconnectedTip.setVisibility(View.GONE);
                    break;
                case 102:
                    ref.disconnectedTip.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Doesn't call super. returnDefaultResult sets the result and finishes, so leaving by back
     * always hands the caller the current device name.
     */
    @Override
    public void onBackPressed() {
        returnDefaultResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_control);
        // bindViews must run after setContentView so the views exist, and before initViews,
        // because initTabs inflates into the tabLayout that bindViews looks up.
        viewHolder = new IotViewHolder();
        viewHolder.bindViews(getWindow().getDecorView());

        cameraInfo = new CameraInfoParams();
        cameraInfo.fromBundle(getIntent().getExtras());
        viewHolder.titleText.setText(cameraInfo.cameraName);

        // initViews has to come before bindListeners: powerSwitch and the three mode tabs are only
        // assigned inside initTabs, and bindListeners attaches listeners to them.
        initViews();
        bindListeners();

        // Paired with the unregister call in onDestroy, so the listener lives exactly as long as
        // the activity.
        accountHolder.registerOnIotMgrConnectChangeListener(connectStateListener);
    }

    @Override
    protected void onDestroy() {
        if (connectStateListener != null) {
            accountHolder.unregisterOnIotMgrConnectChangeListener(connectStateListener);
        }

        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onLoadData() {

        // 获取配置
        loadConfig();
    }


    /**
     * Mirrors the model's open state onto the power switch item, and does nothing while no config
     * has loaded.
     */
    private void refreshSwitchState() {
        if (lampModel == null) {
            return;
        }
        viewHolder.powerSwitch.setState(lampModel.getOpenState());
    }

    /**
     * Fetches the full device config off the UI thread, then picks the first screen. No config
     * means a failure toast and finish. A valid mode with the lamp open opens that mode with
     * isInit true. A valid mode with the lamp closed shows the switch page. An invalid mode
     * finishes the activity.
     */
    private void loadConfig() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected Void doInBackground(Void... noUse) {
                XmIotControlModel model = new XmIotControlModel();
                model.setCameraId(cameraInfo.cameraId);
                lampModel = accountHolder.xmIotGetAllConfig(model);
                // Runs on the background thread too, so merging with the cache and rewriting it
                // are done before onPostExecute reads lampModel.
                restoreCachedConfig();
                return null;
            }

            @Override
            protected void onPostExecute(Void n) {
                dismissLoadingDialog();
                if (lampModel == null) {
                    ToastUtil.show(getActivityContext(), R.string.iot_get_fail);
                    finish();
                } else if (lampModel.isValidMode()) {
                    if (lampModel.isOpen()) {
                        switchMode(lampModel.getMode(), true);
                    } else {
                        showSwitchPage();
                    }
                } else {
                    finish();
                }


            }
        }.execute();
    }

    private void initViews() {
        disconnectedTip = (TextView) findViewById(R.id.tv_mgr_disconnected);
        viewHolder.titleBar.setBackgroundColor(getResources().getColor(R.color.color_iot_trans_background));

        viewHolder.initTabs(getActivityContext());
    }

    /**
     * Sends the power command in the background. The model and the switch icon flip only when the
     * device reports success. Either way the page is then re-chosen from the model: the current
     * mode if it is open, otherwise the switch page.
     */
    private void toggleOpenState() {
        // 开关
        new AsyncTask<Void, Void, Void>() {
            boolean succ = false;

            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected Void doInBackground(Void... noUse) {
                try {
                    succ = sendOpenStateCommand();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void n) {
                if (succ) {
                    // 设置成功 才切换开关状态
                    lampModel.switchOpenState();
                    // 图标要同步
                    viewHolder.powerSwitch.toggle();
                }
                // This runs even when the command failed, so the page shown then matches the
                // unchanged open state.
                if (lampModel.isOpen()) {
                    switchMode(lampModel.getMode(), false);
                } else {
                    showSwitchPage();
                }
                dismissLoadingDialog();
            }
        }.execute();
    }

    /**
     * Chooses between two device calls from the model's state before toggling and returns that
     * call's success flag. The model itself is not changed here.
     */
    private boolean sendOpenStateCommand() {
        int preOpen = lampModel.getOpenState();
        int mode = lampModel.getMode();
        boolean succ = false;
        //单色模式且处于关闭状态时，直接下发单色颜色来开灯
        if (mode == 1 && preOpen == 0) {
            XmIotControlModel model = new XmIotControlModel();
            model.setCameraId(cameraInfo.cameraId);
            model.setSingleHsvColor(lampModel.getSingleHsvColor());
            succ = accountHolder.xmIotSetDeviceColor(model);
        } else {
            // Sends the opposite open state. For example, preOpen 1 sends 0, preOpen 0 sends 1,
            // and any value other than 0 also sends 0.
            XmIotControlModel switchModel = new XmIotControlModel();
            switchModel.setCameraId(cameraInfo.cameraId);
            switchModel.setOpenState(preOpen == 0 ? 1 : 0);
            succ = accountHolder.xmIotSetOpenState(switchModel);
        }
        return succ;
    }


    /**
     * Wires the title bar buttons, the power switch and the three mode tabs. Each needs viewHolder
     * fully bound and its tabs created.
     */
    private void bindListeners() {
        viewHolder.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnDefaultResult();
            }
        });
        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the device settings screen with this device's id, name, mac and the loaded
                // model's version. It reads lampModel.mVersion, so it expects the config to have
                // loaded.
                IotDeviceParams params = new IotDeviceParams(cameraInfo.cameraId,
                        3, lampModel.mVersion, cameraInfo.cameraName, cameraInfo.mac);
                ActionLauncher.startForResult(IotControlActivity.this, params,
                        new ActivityResultCallback() {
                            @Override
                            public void onResult(int requestCode, int resultCode, Intent data) {
                                // A returned device name, if present, replaces the title first,
                                // even when the result then turns out to be a delete.
                                if (data != null) {
                                    DeviceResultPacker deviceResultPacker = new DeviceResultPacker();
                                    deviceResultPacker.fromBundle(data.getExtras());
                                    if (deviceResultPacker.deviceName != null) {
                                        cameraInfo.cameraName = deviceResultPacker.deviceName;
                                        viewHolder.titleText.setText(cameraInfo.cameraName);
                                    }
                                }
                                // On a lamp-delete result code, that code is passed on to this
                                // activity's caller and the activity closes, skipping
                                // returnDefaultResult.
                                if (resultCode == ActionLauncher.getResultCode(
                                        ResultCode.RESULT_LAMP_DELETE)) {
                                    setResult(ActionLauncher.getResultCode(
                                            ResultCode.RESULT_LAMP_DELETE));
                                    finish();
                                }

                            }
                        });

            }
        });

        viewHolder.powerSwitch.setOnTabEvent(new TabEventListener() {
            @Override
            public void onTabEvent(int index) {
                toggleOpenState();
            }
        });
        // The list order sets the mode each tab maps to through tabIndex: white light 0, colour 1,
        // colour run 2. These are the same values as the cases in showModeFragment.
        final List<StateControlTabItemLayout> tabList = new ArrayList<>();
        tabList.add(viewHolder.whiteLightTab);
        tabList.add(viewHolder.colorLightTab);
        tabList.add(viewHolder.colorRunTab);
        for (int i = 0; i < tabList.size(); i++) {
            // Copied into a final local so each anonymous listener keeps its own position and not
            // the loop variable.
            final int tabIndex = i;
            tabList.get(i).setOnTabEvent(new TabEventListener() {
                @Override
                public void onTabEvent(int index) {
                    // 是否已经开启
                    if (index == 1) {
                        // 已经开启
                        return;
                    }
                    // Only switches the local page and model mode. No device command is sent here.
                    switchMode(tabIndex, false);
                }
            });
        }


    }



    /**
     * Sets the model's mode, highlights the matching tab, syncs the power icon and shows that
     * mode's fragment. isInit only reaches a fragment that is being created for the first time.
     */
    public void switchMode(int mode, boolean isInit) {
        lampModel.setMode(mode);
        viewHolder.selectTab(mode);
        refreshSwitchState();
        showModeFragment(mode, isInit);
    }


    /**
     * Sends the colour temperature and brightness straight to the device and returns the call's
     * result. Neither lampModel nor the cache is touched. setPoint is the method that records
     * values locally.
     */
    @Override
    public boolean acceptPoint(int k, int brig) {
        XmIotControlModel model = new XmIotControlModel();
        model.setCameraId(cameraInfo.cameraId);
        model.setColorTempKelvin(k);
        model.setTempBrightness(brig);
        return accountHolder.xmIotSetColorTemperatureBrightness(model);
    }

    /**
     * Sends one HSV colour array to the device and returns whether the call succeeded.
     */
    @Override
    public boolean acceptValues(float[] vars) {
        XmIotControlModel model = new XmIotControlModel();
        model.setCameraId(cameraInfo.cameraId);
        model.setSingleHsvColor(vars);
        return accountHolder.xmIotSetDeviceColor(model);
    }

    /**
     * Sends the colour-run matrix to the device, with nothing stored locally.
     */
    @Override
    public boolean acceptMatrix(float[][] matrix) {
        XmIotControlModel model = new XmIotControlModel();
        model.setCameraId(cameraInfo.cameraId);
        model.setMuiltColors(matrix);
        return accountHolder.xmIotSetColorRun(model);
    }

    /**
     * Treated like a tap on the power switch: it runs the same background toggle.
     */
    @Override
    public void reset() {
        toggleOpenState();
    }

    /**
     * Records the values in the model, rewrites the cache and marks the lamp on. It sends nothing
     * to the device.
     */
    @Override
    public void setPoint(int k, int brignteness) {
        lampModel.setColorTempKelvin(k);
        lampModel.setTempBrightness(brignteness);
        saveConfig();
        markPoweredOn();
    }

    @Override
    public void setValues(float[] vars) {
        lampModel.setSingleHsvColor(vars);
        saveConfig();
        markPoweredOn();
    }

    @Override
    public void setMatrix(float[][] matrix) {
        lampModel.setMuiltColors(matrix);
        saveConfig();
        markPoweredOn();
    }

    /**
     * Packs the current device name, which may have been changed through the more screen, into the
     * result with the default code, then finishes.
     */
    public void returnDefaultResult() {
        ResultParamsBuilder resultParamsBuilder = new ResultParamsBuilder();
        resultParamsBuilder.deviceName = cameraInfo.cameraName;
        Intent intent = new Intent();
        intent.putExtras(resultParamsBuilder.build());
        setResult(ActionLauncher.getResultCode(ResultCode.RESULT_DEFAULT), intent);
        finish();
    }



    /**
     * An index of -1 matches no mode tab, so selectTab clears all three and showModeFragment shows
     * the switch fragment.
     */
    public void showSwitchPage() {
        viewHolder.selectTab(-1);
        refreshSwitchState();
        showModeFragment(-1, false);
    }

    /**
     * The switch icon is set to 1 even when no model exists yet. Only the model update is guarded.
     */
    public void markPoweredOn() {
        if (lampModel != null) {
            lampModel.setOpenState(1);
        }
        viewHolder.powerSwitch.setState(1);
    }

    /**
     * Stores the whole model as Gson JSON under the camera id string in the private
     * "SP_IOT_CONFIG" file. apply() writes it to disk asynchronously.
     */
    public void saveConfig() {
        SharedPreferences sp = getSharedPreferences("SP_IOT_CONFIG", MODE_PRIVATE);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(lampModel);
        sp.edit().putString(String.valueOf(cameraInfo.cameraId), json).apply();
    }


    /**
     * Merges the cached copy into the freshly fetched config, or applies defaults when nothing
     * usable is cached, then saves the result back so the cache matches the merged model.
     */
    private void restoreCachedConfig() {
        if (lampModel == null) {
            return;
        }

        SharedPreferences sp = getSharedPreferences("SP_IOT_CONFIG", MODE_PRIVATE);
        String json = sp.getString(String.valueOf(cameraInfo.cameraId), "");
        com.google.gson.Gson gson = new com.google.gson.Gson();
        XmIotControlModel obj = null;
        try {
            // A syntax error from Gson leaves obj null, so an unreadable entry is handled like a
            // missing one.
            obj = gson.fromJson(json, XmIotControlModel.class);
        } catch (com.google.gson.JsonSyntaxException e) {
            // 缓存无法解析时按无缓存处理
        }

        if (obj == null) {
            lampModel.setDefault();
        } else {
            lampModel.mergeData(obj);
        }
        saveConfig();
    }




    /**
     * Hides every fragment the manager knows of, then adds or re-shows the one tagged for the
     * mode. Each tag is created once and reused, so the model values passed to newInstance only
     * matter on first creation. A mode outside -1..2 leaves every fragment hidden.
     */
    public void showModeFragment(int mode, boolean isInit) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> frags = fragmentManager.getFragments();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);

        if (frags != null && !frags.isEmpty()) {
            for (Fragment f : frags) {
                if (f != null) {
                    transaction.hide(f);
                }
            }
        }
        switch (mode) {
            case -1:
                String switchTag = "IotLampSwitchFragment";
                Fragment switchFragment = fragmentManager.findFragmentByTag(switchTag);
                if (switchFragment == null) {
                    switchFragment = IotLampSwitchFragment.newInstance();
                    transaction.add(R.id.vFragContainer, switchFragment, switchTag);
                }
                transaction.show(switchFragment);
                break;
            case 0:
                String brightTag = "IotLampBrightFragment";
                Fragment brightFragment = fragmentManager.findFragmentByTag(brightTag);
                if (brightFragment == null) {
                    brightFragment = IotLampBrightFragment.newInstance(
                            new IotLampBrightFragment.BrightnessArgs(lampModel.getColorTempKelvin(),
                                    lampModel.getTempBrightness()),
                            isInit);
                    transaction.add(R.id.vFragContainer, brightFragment, brightTag);
                }
                transaction.show(brightFragment);
                break;
            case 1:
                String colorControlTag = "IotLampColorControlFragment";
                Fragment colorControlFragment = fragmentManager.findFragmentByTag(colorControlTag);
                if (colorControlFragment == null) {
                    colorControlFragment = IotLampColorControlFragment.newInstance(
                            new IotLampColorControlFragment.ColorControlArgs(lampModel.getSingleHsvColor()),
                            isInit);
                    transaction.add(R.id.vFragContainer, colorControlFragment, colorControlTag);
                }
                transaction.show(colorControlFragment);
                break;
            case 2:
                String autoChangeTag = "IotLampColorAutoChangeFragment";
                Fragment autoChangeFragment = fragmentManager.findFragmentByTag(autoChangeTag);
                if (autoChangeFragment == null) {
                    autoChangeFragment = IotLampColorAutoChangeFragment.newInstance(
                            new IotLampColorAutoChangeFragment.AutoChangeArgs(lampModel.getMuiltColors()),
                            isInit);
                    transaction.add(R.id.vFragContainer, autoChangeFragment, autoChangeTag);
                }
                transaction.show(autoChangeFragment);
                break;
            default:
                break;
        }

        // Lets the commit go through even after the activity's state has been saved, as can happen
        // when an AsyncTask finishes late. The price is that this change may not survive a state
        // restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Holds the screen's views. bindViews fills the title-bar views and tabLayout, and initTabs
     * later creates the power switch and mode tabs inside that tabLayout.
     */
    private static class IotViewHolder {
        private View titleBar;
        private ImageButton backButton;
        private ImageView titleIcon;
        private AutoFitTextView titleText;
        private ImageButton moreButton;
        private FrameLayout fragmentContainer;
        private FixTabLayout tabLayout;
        TwoStateSwitchItemLayout powerSwitch;
        /**
         * Indexed together with switchTitles and the tab list built in initTabs: switch, white
         * light, colour, colour run. The three must keep the same order and length.
         */
        private final int[] switchIcons = new int[]{
                R.drawable.iot_lamp_switch,
                R.drawable.iot_lamp_whitelight,
                R.drawable.iot_lamp_colorlight,
                R.drawable.iot_lamp_circle,
        };
        private final int[] switchTitles = new int[]{
                R.string.iot_tab_switch,
                R.string.iot_tab_bright,
                R.string.iot_tab_hsb,
                R.string.iot_tab_auto_change,
        };
        StateControlTabItemLayout whiteLightTab;
        StateControlTabItemLayout colorLightTab;
        StateControlTabItemLayout colorRunTab;

        /**
         * Puts the tab at index into state 1 and every other mode tab into state 0. Any index
         * outside 0..2, such as -1, leaves all three at 0.
         */
        public void selectTab(int index) {
            final List<StateControlTabItemLayout> tabList = new ArrayList<>();
            tabList.add(whiteLightTab);
            tabList.add(colorLightTab);
            tabList.add(colorRunTab);
            for (int i = 0; i < tabList.size(); i++) {
                StateControlTabItemLayout tabItemLayout = tabList.get(i);
                if (i == index) {
                    tabItemLayout.setState(1);
                } else {
                    tabItemLayout.setState(0);
                }

            }
        }

        /**
         * Inflates the tab row into tabLayout, finds the four items, and gives each one a UI
         * updater that draws its icon and title and colours them by state. Every item ends in
         * state 0.
         */
        public void initTabs(Context context) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final Resources resources = context.getResources();
            inflater.inflate(R.layout.iot_tab, tabLayout, true);

            tabLayout.setBackgroundColor(resources.getColor(R.color.color_iot_trans_background));

            powerSwitch = (TwoStateSwitchItemLayout) tabLayout.findViewById(R.id.vItemSwitch);
            whiteLightTab = (TwoStateTabItemLayout) tabLayout.findViewById(R.id.vItemWhiteLight);
            colorLightTab = (TwoStateTabItemLayout) tabLayout.findViewById(R.id.vItemColorLight);
            colorRunTab = (TwoStateTabItemLayout) tabLayout.findViewById(R.id.vItemColorRun);

            final List<StateControlTabItemLayout> tabList = new ArrayList<>();
            tabList.add(powerSwitch);
            tabList.add(whiteLightTab);
            tabList.add(colorLightTab);
            tabList.add(colorRunTab);

            // Loops over switchIcons.length, which is four, the same as the number of items in
            // tabList.
            for (int index = 0; index < switchIcons.length; index++) {
                final StateControlTabItemLayout item = tabList.get(index);
                final int tabIndex = index;
                item.setFuncUpdateStateUI(new TabItemUiUpdater() {
                    @Override
                    public void initView(ViewGroup vg) {
                        //初始化UI
                        inflater.inflate(R.layout.iot_tab_item, vg, true);
                        ImageView imgView = (ImageView) vg.findViewById(R.id.tab_item_img);
                        TextView textView = (TextView) vg.findViewById(R.id.tab_item_name);
                        imgView.setImageResource(switchIcons[tabIndex]);
                        textView.setText(switchTitles[tabIndex]);
                    }

                    @Override
                    public void updateState(View v, int status) {
                        //更新
                        ImageView imgView = (ImageView) v.findViewById(R.id.tab_item_img);
                        TextView textView = (TextView) v.findViewById(R.id.tab_item_name);

                        if (status == 0) {
                            imgView.setColorFilter(resources.getColor(R.color.color_primary_grey));
                            textView.setTextColor(resources.getColor(R.color.color_primary_grey));
                        } else {
                            imgView.setColorFilter(resources.getColor(R.color.color_other_icon_primary));
                            textView.setTextColor(resources.getColor(R.color.color_other_icon_primary));
                        }

                    }
                });
                // The updater is installed before refreshState and setState run on the item.
                item.refreshState();
                item.setState(0);
            }
        }

        /**
         * Looks up the views by id under the decor view. It must run before initTabs, because
         * tabLayout is assigned here.
         */
        public void bindViews(View rootView) {
            titleBar = rootView.findViewById(R.id.vTitleAll);
            backButton = (ImageButton) rootView.findViewById(R.id.btn_bar_back);
            titleIcon = (ImageView) rootView.findViewById(R.id.iv_title_icon);
            titleText = (AutoFitTextView) rootView.findViewById(R.id.tv_bar_title);
            moreButton = (ImageButton) rootView.findViewById(R.id.vMore);
            fragmentContainer = (FrameLayout) rootView.findViewById(R.id.vFragContainer);
            tabLayout = (FixTabLayout) rootView.findViewById(R.id.vTab);

        }
    }
}
