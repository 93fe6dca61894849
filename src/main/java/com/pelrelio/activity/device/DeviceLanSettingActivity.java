/*
 * Lets the user pick the camera's display language from a single-choice list and sends the choice
 * to the device. onCreate resolves the label strings and starts loadLanguage. The reply fills
 * displayLabels, langTypes and checkedStates, then message 0 makes LanguageHandler build the list
 * in initView, so the views exist only after the load. Done calls saveLanguage, whose success
 * posts message 1; that message returns the chosen position under result code 100 and closes the
 * screen. A load error finishes the activity.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLanguage;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DeviceLanSettingActivity extends BaseActivity implements ErrorHandler {

    private ListView listView;
    private CheckableListAdapter languageAdapter;
    /**
     * Labels in list order. Index i is paired with XmLanguage.SupportLangType[i], so the two
     * orders must match.
     */
    private int[] languageStringIds = new int[]{R.string.english, R.string.chinese, R.string.japanese, R.string.portuguese};
    private String[] languageLabels;
    /**
     * One flag per row, parallel to displayLabels. After any item click exactly one flag is true.
     */
    private ArrayList<Boolean> checkedStates;
    private String[] displayLabels;

    private int[] langTypes;
    private int cameraId;
    private LanguageHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_lan_setting);
        if (AccountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        setErrorHandler(this);
        // Built in onCreate, so its messages are handled on the thread that owns the views.
        handler = new LanguageHandler(this);

        // Resolved once here so the load callback can copy them without touching resources.
        languageLabels = new String[languageStringIds.length];
        for (int i = 0; i < languageStringIds.length; i++) {
            languageLabels[i] = getString(languageStringIds[i]);
        }
        checkedStates = new ArrayList<>(); //每个选项对应的钩是不是打开
        loadLanguage();
    }

    private void loadLanguage() {
        AccountHolder.xmGetInfoManager(cameraId).xmGetLanguage(new OnXmListener() {
            public void onLanguageLoaded(XmLanguage language) {
                // Copies one label per supported type. This relies on SupportLangType having no
                // more entries than languageStringIds, because languageLabels is indexed by the
                // same j.
                displayLabels = new String[XmLanguage.SupportLangType.length];
                langTypes = new int[XmLanguage.SupportLangType.length];//找到当lable 和 相对应的Langtype
                for (int j = 0; j < XmLanguage.SupportLangType.length; j++) {
                    displayLabels[j] = languageLabels[j];
                    langTypes[j] = XmLanguage.SupportLangType[j];
                }
                for (int i = 0; i < displayLabels.length; i++) { //更换钩
                    // The device's current type gets true; if it matches no supported type, every
                    // row starts unchecked. checkedStates is appended to, so this relies on the
                    // callback running once per activity.
                    if (langTypes[i] == language.getLangType()) {
                        checkedStates.add(true);
                    } else {
                        checkedStates.add(false);
                    }
                }
                Message message = handler.obtainMessage(0);
                handler.sendMessage(message);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                if (!onError(errInfo.errId, errInfo.errCode)) {
                    ToastUtil.showToast(DeviceLanSettingActivity.this, R.string.operate_err);
                }
                // Closes the screen after any load error, because the list cannot be built without
                // the reply.
                finish();
            }

            @Override
            public void onSuc(Object o) { this.onLanguageLoaded((XmLanguage) o); }
        });
    }

    private void initView() {
        setTitleText(R.string.language_setting);
        AutoFitTextView rightTextView = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(this.getResources().getString(R.string.done));
        rightTextView.setOnClickListener(this);
        findClickableView(R.id.btn_bar_back);
        listView = (ListView) findViewById(R.id.lv_setting);
        languageAdapter = new CheckableListAdapter(displayLabels, checkedStates, this);
        listView.setAdapter(languageAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the selection single-choice. Tapping row 2 of 4 leaves [false, false,
                // true, false].
                for (int i = 0; i < checkedStates.size(); i++) {
                    if (position == i) {
                        checkedStates.set(i, true);
                    } else {
                        checkedStates.set(i, false);
                    }
                }
                languageAdapter.notifyDataSetChanged();

            }
        });
    }

    private static class LanguageHandler extends Handler{
        WeakReference<DeviceLanSettingActivity> activityRef;
        LanguageHandler(DeviceLanSettingActivity activity){
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void dispatchMessage(Message msg) {
            if(activityRef.get() == null){
                return;
            }
            super.dispatchMessage(msg);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    // initView runs only after the language reply, because the adapter needs
                    // displayLabels and checkedStates.
                    activityRef.get().initView();
                    break;
                case 1:
                    Intent intent = new Intent(activityRef.get(), DeviceTimeZoneWithLnaguageActivity.class);
                    // The position travels as a boxed Integer in msg.obj and is unboxed here.
                    int lan_position = (int) msg.obj;
                    intent.putExtra("RESULTCODE_LAN_VALUE_POSITION", lan_position);
                    // setResult comes before finish, so the caller receives code 100 with the
                    // position.
                    activityRef.get().setResult(100, intent);
                    activityRef.get().finish();
                    activityRef.get().playExitAnimation();
                    break;
                default:
                    break;
            }
        }
    }

    private void saveLanguage(){
        int position = 0;
        // Takes the last true index. If none is checked, position stays 0 and the first supported
        // type is sent.
        for(int i = 0; i < checkedStates.size(); i++){
            if(checkedStates.get(i) == true){
                position = i;
            }
        }
        // Copied into a final local so the anonymous listener can capture it.
        final int lan_position = position;
        AccountHolder.xmGetInfoManager(cameraId).xmSetLanguageType(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                Message message = handler.obtainMessage(1);
                message.obj = lan_position;
                handler.sendMessage(message);
            }
            // The toast shows only when onError reports the error unhandled. This class's onError
            // always returns false, so the toast always appears and the screen stays open.
            @Override public void onErr(XmErrInfo errInfo) {if(!onError(errInfo.errId, errInfo.errCode)){ToastUtil.showToast(DeviceLanSettingActivity.this, R.string.operate_err);} }
        }, new XmLanguage(langTypes[position]));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                finish();
                playExitAnimation();
                break;
            case R.id.btn_common_title_next:
                saveLanguage();
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onError(int _errID, int error_spc_info) {
        return false;
    }
}
