/*
 * Drives an account and settings screen. onCreateView inflates the layout. onViewCreated runs only
 * when an account is signed in: it collects devices whose owner type is 0, binds the views, and
 * hides rows that do not apply to local accounts. Taps reach onClick, which switches on the view
 * id to open other screens, apply demo-account and permission checks, log out, show the country
 * dialog, or clear the cache on a background task. When the delete-account screen returns,
 * onActivityResult logs out if the request and result codes match. The inherited activity field is
 * used throughout for dialogs, navigation and transitions.
 */
package com.pelrelio.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.activity.login.ChoiseCountryCode;
import com.pelrelio.activity.login.ResetPswHaveLoginActivity;
import com.pelrelio.activity.more.ActivityAbout;
import com.pelrelio.activity.more.ActivityAppSetting;
import com.pelrelio.activity.more.ActivityManual;
import com.pelrelio.activity.more.ActivityProblemFeedback;
import com.pelrelio.activity.more.BuyCloudListActivity;
import com.pelrelio.activity.more.DeleteAccountActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.base.CloudConfig;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.task.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every view id handled in onClick is one of the rows passed to findClickableView in
 * onViewCreated.
 */
public class V2UserCenterFragment extends BaseFragment {
    //////////////////   自定义方法//////////////////////////
    /**
     * 递归删除文件或文件夹
     */
    public static void deleteRecursively(File fileOrDirectory) {
        // A null reference or a path that does not exist is a no-op, so callers need no existence
        // check first.
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            for (File child : files) {
                if (child.isFile()) {
                    child.delete();
                } else if (child.isDirectory()) {
                    deleteRecursively(child);
                }
            }
            // The directory itself is deleted only after its children, because File.delete fails
            // on a directory that still has entries.
            fileOrDirectory.delete();
        }
    }

    @ViewInject(R.id.v2_tv_title)
    private TextView titleText;
    private RelativeLayout appSettingLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout modifyPswLayout;
    private RelativeLayout purchaseLayout;
    private RelativeLayout countryLayout;
    private MessageDialog countryDialog;
    /**
     * Looked up again by tag in both getOwnedDevices and onViewCreated, so each call reads the
     * monitor's current device list.
     */
    private DeviceMonitorListener devMonitor;

    /**
     * Calls xmGetCurAccount twice and assumes a non-null account. onViewCreated checks for null
     * before using this to choose the log-out button label.
     */
    private boolean isDemoOrLocal() {
        return (AppManager.xmGetCurAccount().isDemo() ||
                AppManager.xmGetCurAccount().isLocal());
    }

    /**
     * Returns false for null, for a missing path, or for an empty directory, and true otherwise.
     * For example, an existing plain file counts as content even when it is zero bytes, and a
     * directory with one entry also counts.
     */
    private boolean hasContent(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            if (file.listFiles().length == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new list on each call, keeping only devices whose owner type is 0; the list is
     * empty rather than null when none match.
     */
    private List<CameraItem> getOwnedDevices() {
        List<CameraItem> ownedDevices = new ArrayList<CameraItem>();
        devMonitor = (DeviceMonitorListener) MonitorFactory.getMonitor(
                "TAG_DEV_MONITOR");
        List<CameraItem> blist = devMonitor.getDevices();
        for (int i = 0; i < blist.size(); i++) {
            if (blist.get(i).getDevice().getmOwnerType() == 0) {
                ownedDevices.add(blist.get(i));
            }
        }
        return ownedDevices;
    }
    /**
     * Filled in onViewCreated with the name, camera id and online flag of each device whose owner
     * type is 0, and rebuilt each time the view is created.
     */
    private ArrayList<DeviceInfo> deviceItems;

    /**
     * A new dialog is created on every call. Only the confirm button is wired here, and confirming
     * opens the country picker.
     */
    private void showCountryDialog() {
        countryDialog = new MessageDialog(getActivity());
        countryDialog.setTitleText(R.string.dialog_title);
        countryDialog.setMessageText("\u9700\u8981\u66f4\u6539\u60a8\u5b9a\u4f4d\u7684\u56fd\u5bb6\u5417\uff1f");
        countryDialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
            @Override
            public void onConfirm() {
                openCountryChoice();
            }
        });
        countryDialog.show();
    }

    private void openCountryChoice() {

        Intent intent = new Intent(getActivity(), ChoiseCountryCode.class);
        // Starts the country picker with isNeedToLocation set to true.
        intent.putExtra("isNeedToLocation", true);
        startActivity(intent);
    }

    /**
     * The loading dialog is shown on the calling thread before the work moves to TaskExecutor, so
     * every outcome below must dismiss it. A missing or empty cache path shows the "no file"
     * message, and an exception dismisses the dialog without any message.
     */
    private void clearCache() {
        activity.showLoadingDialog();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String Dir = CloudPathUtil.getCachePath();
                    File file = new File(Dir);
                    if (hasContent(file)) {
                        deleteRecursively(file);
                        // On the success path the dismissal and success toast go through handler3
                        // with a 2000 ms delay, so the loading dialog stays up for at least two
                        // seconds after deletion.
                        handler3.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.dismissLoadingDialog();
                                ToastUtil.showToast(activity, R.string.clear_suc);
                            }
                        }, 2000);
                    } else {
                        activity.dismissLoadingDialog();
                        ToastUtil.showToast(activity, R.string.clear_no_file);
                    }
                } catch (Exception e) {
                    activity.dismissLoadingDialog();
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * 退出登录
     */
    private void logout() {
        // Ends both the regular session and the IoT session before returning to the login screen.
        // This is used by the log-out button and after a confirmed account deletion.
        AppManager.xmLogout();
        AppManager.xmIotLogout();
        activity.backToLogin();
        activity.showLoadingDialog();
    }

    /**
     * A result ends in logout only when request code 101 comes back with result code 1001; any
     * other pair is ignored.
     */
    private static final int DELETE_ACCOUNT_CODE = 101;
    private static final int DELETE_ACCOUNT_STATE = 1001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DELETE_ACCOUNT_CODE) {
            if (resultCode == DELETE_ACCOUNT_STATE) {
                logout();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Cases that end in break have started an activity and fall through to the slide-in animation.
     * Cases that return skip it: log out, clear cache, the country dialog, a denied check, an
     * unknown id, or a null account.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.app_setting:
                // This branch reads the account from XmSystemImpl and checks it for null; with no
                // account, the tap does nothing.
                XmAccount account = XmSystemImpl.getInstance().xmGetCurAccount();
                if (account == null) {
                    return;
                } else {
                    if (account.isDemo()) {
                        ToastUtil.showToast(getActivity(), R.string.you_do_not_have_this_permission);
                        return;
                    }
                    intent = new Intent(activity, ActivityAppSetting.class);
                }
                startActivity(intent);
                break;
            case R.id.about:
                intent = new Intent(activity, ActivityAbout.class);
                startActivity(intent);
                break;
            case R.id.btn_log_out:
                logout();
                return;
            case R.id.clear:
                clearCache();
                return;
            case R.id.purchase:
                // Demo accounts are refused first. After that, at least one device with owner type
                // 0 is needed before the purchase list opens.
                if (AppManager.xmGetCurAccount().isDemo()) {
                    ToastUtil.showLongToast(getContext(), R.string.you_do_not_have_this_permission);
                    return;
                }
                if (getOwnedDevices() == null || getOwnedDevices().size() == 0) {
                    ToastUtil.showLongToast(getActivity(), R.string.no_camera);
                    return;
                }
                intent = new Intent(activity, BuyCloudListActivity.class);
                startActivity(intent);
                break;
            case R.id.modify_psw:
                // The password screen opens only when the account has the Account_ModifyPsw
                // permission.
                if (!AppManager.xmCheckAccountPermisstion(XmPermissonAction.Account_ModifyPsw)) {
                    ToastUtil.showToast(getActivity(), R.string.you_do_not_have_this_permission);
                    return;
                } else {
                    intent = new Intent(activity, ResetPswHaveLoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.choise_country:
                showCountryDialog();
                return;
            case R.id.manual:
                intent = new Intent(activity, ActivityManual.class);
                startActivity(intent);
                break;
            case R.id.feedback:
                intent = new Intent(activity, ActivityProblemFeedback.class);
                startActivity(intent);
                break;
            case R.id.rl_delete_account://删除用户账户
                intent = new Intent(activity, DeleteAccountActivity.class);
                // It is started for a result so that onActivityResult can log out once the account
                // is gone.
                startActivityForResult(intent, DELETE_ACCOUNT_CODE);
                break;
            default:
                return;
        }
        // Reached only by cases that ended in break, each of which has just called startActivity
        // or startActivityForResult.
        activity.slideInAnimation();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    //view的初始化操作在onViewCreated
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_v2_user_center, container, false);
    }

    // 当Fragment中的视图被移除时调用
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // 当Fragment被销毁时调用
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 当Fragment和Activity解除关联时调用
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // 当Fragment对用户可见时调用
    @Override
    public void onStart() {
        super.onStart();
    }

    // 当Fragment对用户不可见时调用
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an account, the hosting activity is closed and setup stops, because everything
        // below, including isDemoOrLocal, dereferences the current account.
        if (AppManager.xmGetCurAccount() == null) {
            activity.finish();
            return;
        }
        // Replaced with a new list on every view creation, so devices from an earlier view are not
        // kept.
        deviceItems = new ArrayList<>();
        devMonitor = (DeviceMonitorListener) MonitorFactory.getMonitor(
                "TAG_DEV_MONITOR");
        List<CameraItem> devices = devMonitor.getDevices();
        for (CameraItem item : devices) {
            if (item.getDevice().getmOwnerType() == 0) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setDeviceName(item.getDevice().getmName());
                deviceInfo.setCameraId(item.getDevice().getmCameraId());
                deviceInfo.setOnline(item.isOnline());
                deviceItems.add(deviceInfo);
            }
        }
        // Injection must come before titleText is used, since that field is null until this call.
        ViewUtils.inject(this, view);
        // The log-out button then reads "login" for demo or local accounts and "quit" for every
        // other account.
        titleText.setText(R.string.app_setting);
        ((Button) findActivityView(R.id.btn_log_out))
                .setText(isDemoOrLocal() ? R.string.login : R.string.quit);
        // Only the rows that are changed later are kept in fields. Feedback, log-out, clear and
        // delete-account are registered here but not stored.
        appSettingLayout = (RelativeLayout) findClickableView(R.id.app_setting);
        findClickableView(R.id.feedback);
        aboutLayout = (RelativeLayout) findClickableView(R.id.about);
        modifyPswLayout = (RelativeLayout) findClickableView(R.id.modify_psw);
        countryLayout = (RelativeLayout) findClickableView(R.id.choise_country);
        findClickableView(R.id.btn_log_out);
        findClickableView(R.id.clear);
        findClickableView(R.id.rl_delete_account);
        purchaseLayout = (RelativeLayout) findClickableView(R.id.purchase);
        View view_manual = findClickableView(R.id.manual);
        // The manual row stays in the layout but is hidden when CloudConfig says not to show it.
        if (!CloudConfig.isShowManual()) {
            view_manual.setVisibility(View.GONE);
        }
        // For local accounts, the purchase, app-setting and password rows are hidden, along with
        // the separators around the password row. The top margin of the manual separator is set to
        // 0 so that no gap is left. The cast assumes that separator's parent is a LinearLayout.
        if (AppManager.xmGetCurAccount().isLocal()) {
            purchaseLayout.setEnabled(false);
            purchaseLayout.setVisibility(View.GONE);
            ((FrameLayout) findActivityView(R.id.fm_sep_psw_top)).setVisibility(View.GONE);
            ((FrameLayout) findActivityView(R.id.fm_sep_psw_bottom)).setVisibility(View.GONE);
            FrameLayout frameLayout = ((FrameLayout) findActivityView(R.id.sep_manual_top));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            params.topMargin = 0;
            frameLayout.setLayoutParams(params);
            appSettingLayout.setVisibility(View.GONE);
            modifyPswLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    /**
     * Holds one owned device's name, camera id and online flag, copied from a CameraItem in
     * onViewCreated through the setters below.
     */
    class DeviceInfo {
        String deviceName;
        int cameraId;
        boolean isOnline;

        public void setCameraId(int cameraId) {
            this.cameraId = cameraId;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setOnline(boolean online) {
            isOnline = online;
        }
    }

    /**
     * Takes the fragment through WeakHandler. onMessage adds nothing beyond super, and clearCache
     * uses this handler only for its delayed postDelayed callback.
     */
    Handler handler3 = new WeakHandler<V2UserCenterFragment>(V2UserCenterFragment.this) {
        @Override
        public void onMessage(V2UserCenterFragment obj, Message msg) {
            super.onMessage(obj, msg);

        }
    };

}
