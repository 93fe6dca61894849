/*
 * Shows the app's version and a privacy link, and checks for a newer app version and takes the
 * user to it. checkAppVersion asks xmSystem for the latest version, then asks appLinkQuery for
 * download links. Its callbacks post messages to AboutHandler, which opens the tip dialog, the
 * region link popup or the release-notes dialog. The dialogs and the auto path all end in
 * openUpgradeUrl, which hands an APK link to DownloadService or opens the link in another app. The
 * download shows through the overridden startService, which opens popupWindow, and through
 * DownloadReceiver, which moves its bar and then installs or reports failure. upgradeUrl is the
 * state shared between the link lookup and openUpgradeUrl, so it has to be set before any dialog's
 * confirm is tapped.
 */
package com.pelrelio.activity.more;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.login.AgreementTextActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.CloudConfig;
import com.pelrelio.linkconfig.CachedLinkConfig;
import com.pelrelio.linkconfig.LinkConfig;
import com.pelrelio.myutil.BuildUtils;
import com.pelrelio.myutil.FileShareUtil;
import com.pelrelio.myutil.net.DownloadService;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.progressbar.PwLandProgressBar;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAppVersion;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.io.File;

public class ActivityAbout extends BaseActivity {
    private boolean upgradeChecking = false;
    private LinkConfig appLinkQuery;

    /**
     * Link picked by the last version check for the user's country; empty until a check finds one,
     * and read by openUpgradeUrl.
     */
    private String upgradeUrl = "";
    /**
     * Taken from the Upgrade_FROM_MAIN extra, 0 when absent; 1 or 2 make onCreate run the check at
     * once with autoOpen set.
     */
    private int upgradeFrom;

    // 0: upgrade tip dialog, 1: download link selection, 2: upgrade notes dialog
    private static class AboutHandler extends WeakHandler<ActivityAbout> {
        AboutHandler(ActivityAbout ref) {
            super(ref);
        }

        @Override
        public void onMessage(ActivityAbout ref, Message msg) {
            switch (msg.what) {
                case 0:
                    ref.showUpgradeTipDialog();
                    break;
                case 1:
                    // For what 1 the sender must put an AppLinkInfo in msg.obj; what 2 needs an
                    // UpgradeDialogInfo.
                    AppLinkInfo appLinkInfo = (AppLinkInfo) msg.obj;
                    ref.showLinkPopup(appLinkInfo.cnLink, appLinkInfo.usLink);
                    break;
                case 2:
                    UpgradeDialogInfo upgradeDialogInfo = (UpgradeDialogInfo) msg.obj;
                    ref.showUpgradeDialog(upgradeDialogInfo.title, upgradeDialogInfo.content);
                    break;
            }
        }
    }

    private AboutHandler handler;
    private Button checkUpgradeButton;
    private DownloadSelectPopup linkPopup;
    private TextView appNameView;
    private PwLandProgressBar progressBar;
    private BroadcastReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no logged-in account the screen closes before any view or receiver is set up, which
        // is why onDestroy checks downloadReceiver for null.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        String country = xmSystem.xmGetUserLoginCountry();
        // An empty login country falls back to CN: "" gives the CN link config, while "US" stays
        // "US".
        appLinkQuery = CachedLinkConfig.getInstance(this, TextUtils.isEmpty(country) ? "CN" : country);
        setContentView(R.layout.activity_about);
        handler = new AboutHandler(this);
        initViews();
        downloadReceiver = new DownloadReceiver();
        // One receiver hears all three DownloadService broadcasts (progress, success, fail), and
        // it is registered before any check can start a download.
        IntentFilter filter = new IntentFilter("my_download_progress");
        filter.addAction("my_download_success");
        filter.addAction("my_download_fail");
        BuildUtils.registerLocalReceiver(this, downloadReceiver, filter);
        upgradeFrom = getIntent().getIntExtra("Upgrade_FROM_MAIN", 0);
        // A caller passing 1 or 2 wants the upgrade now: the check runs with autoOpen true, which
        // skips both dialogs and opens the link directly.
        if (upgradeFrom == 1 || upgradeFrom == 2) {
            checkAppVersion(true);
        }
    }

    private void initViews() {
        initTitleBar(R.string.about);
        bindClickView(R.id.btn_bar_back);
        bindClickView(R.id.tv_privacy);//隐私协议
        checkUpgradeButton = (Button) bindClickView(R.id.btn_check_upgrade);
        if (xmSystem.xmGetCurAccount() == null) return;
        // The upgrade button stays visible only for a non-local account whose stored political
        // country is CN (a missing value counts as CN) and while CloudConfig.isFlagD() is true.
        if (xmSystem.xmGetCurAccount().isLocal() ||
                !getPrefString("keyCountryPolitical", "CN") .equals("CN") ||!CloudConfig.isFlagD()) {
          checkUpgradeButton.setVisibility(View.GONE);
        }
        String versionName = "v" + AppUtils.getVersionName(this);
        LogUtil.error("Version","---------nowversion "+ versionName);
        appNameView = (TextView)findViewById(R.id.about_appname);
        // current_version is a format string; for example version 2.3.1 fills its placeholder as
        // "v2.3.1".
        appNameView.setText(String.format(getString(R.string.current_version),versionName));

        linkPopup = new DownloadSelectPopup(ActivityAbout.this);
        // The new version's download: its progress and a cancel, shown while DownloadService fetches it.
        View progressView = LayoutInflater.from(this).inflate(R.layout.window_upgrade_progress, null);
        progressBar = (PwLandProgressBar) progressView.findViewById(R.id.progress);
        // The cancel button goes through onViewClick, where R.id.cancel stops the service and
        // hides this popup.
        progressView.findViewById(R.id.cancel).setOnClickListener(this);
        // Built hidden here; startService shows it when a download starts, and the receiver, the
        // cancel button or onDestroy dismiss it.
        popupWindow = new PopupWindow(progressView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        // Dismissing a still-showing popup keeps it from outliving the activity's window.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_check_upgrade://检查最新版：
                checkAppVersion(false);
                break;
            case R.id.tv_privacy://隐私协议
                Intent intent = new Intent(this, AgreementTextActivity.class);
                intent.putExtra("from_key", "from_privacy");
                startActivity(intent);
                enterTransition();
                break;
            // The stop intent also passes through the startService override, but its flag is
            // "stop", so the popup is not shown again before it is dismissed here.
            case R.id.cancel:
                stopDownloadService();
                popupWindow.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Carries the title and notes from fetchAppLog to the handler as msg.obj for what 2.
     */
    public class UpgradeDialogInfo {
        String title;
        String content;
    }

    /**
     * Carries both region links to the handler as msg.obj for what 1, so the user can choose one.
     */
    public class AppLinkInfo {
        String cnLink;
        String usLink;
    }

    /**
     * autoOpen true opens the chosen link at once, false shows a dialog first; the loading
     * indicator shown here is dismissed on error, when there is no newer version, and in each link
     * callback.
     */
    private void checkAppVersion(final boolean autoOpen) {
        showLoading();
        xmSystem.xmGetAppVersion(new OnXmListener() {
            @Override
            public void onSuc(Object bean) {
                handleVersion((XmAppVersion) bean);
            }

            @Override
            public void onErr(XmErrInfo errinfo) {
                handleXmError(errinfo.errId, errinfo.errCode);
                dismissLoading();
            }

            public void handleVersion(XmAppVersion appNewVersion) {

                String newVersion = appNewVersion.getVersion();
                // Only a version that AppUtils judges newer leads to the link lookup; any other
                // answer just tells the user they are up to date.
                if (AppUtils.hasNewVersion(getActivityContext(), newVersion)) {
                    XmAccount account = xmSystem.xmGetCurAccount();
                    // The account can be gone by the time the answer arrives; the screen then
                    // closes instead of looking up links.
                    if (account == null) {
                        finish();
                        return;
                    }
                    String username = account != null ? account.getmUsername() : "";
                    // The country is read from these prefs' keyCountryPolitical with an empty
                    // default, unlike initViews which defaults to CN; an empty value sends the
                    // user to the region popup.
                    final SharedPreferences sp = getSharedPreferences(
                            "SHAREDPERENCES_NAME",
                            Activity.MODE_PRIVATE);
                    LogUtil.error("CheckVersion", "queryAppLink before!!!");
                    // onDefaultLink takes its URLs from CloudConfig, while onLink uses the two
                    // links it is given; otherwise both paths pick the link and show the dialogs
                    // in the same way.
                    appLinkQuery.fetchDownloadLink(new LinkConfig.DownloadCallback() {
                        @Override
                        public void onDefaultLink() {
                            LogUtil.error("CheckVersion", "queryAppLink 1");
                            dismissLoading();
                            String country = sp.getString("keyCountryPolitical", "");
                            // No stored country: both CloudConfig URLs go to the handler so the
                            // user picks one in linkPopup, and upgradeUrl is left as it was.
                            if (TextUtils.isEmpty(country)) {
                                Message msg = handler.obtainMessage(1);
                                AppLinkInfo appLinkInfo = new AppLinkInfo();
                                appLinkInfo.cnLink = CloudConfig.getDownloadUrl(getActivityContext(), "CN");
                                appLinkInfo.usLink = CloudConfig.getDownloadUrl(getActivityContext(), "US");
                                msg.obj = appLinkInfo;
                                handler.sendMessage(msg);
                                return;
                            }
                            // For example country "US" asks CloudConfig for the US URL; an empty
                            // result means no link and the up-to-date toast.
                            upgradeUrl = CloudConfig.getDownloadUrl(getActivityContext(), country);
                            if (!TextUtils.isEmpty(upgradeUrl)) {
                                if (autoOpen) {
                                    openUpgradeUrl();
                                } else {
                                    // A true result shows the release notes in the upgrade dialog
                                    // (what 2); a false result or an error falls back to the plain
                                    // tip dialog (what 0). Both confirm into openUpgradeUrl with
                                    // the upgradeUrl set above.
                                    appLinkQuery.fetchAppLog(new LinkConfig.AnnouncementCallback() {
                                        @Override
                                        public void onResult(boolean is, String title, String content) {
                                            if (is) {
                                                Message msg = handler.obtainMessage(2);
                                                UpgradeDialogInfo dialogInfo = new UpgradeDialogInfo();
                                                dialogInfo.title = title;
                                                dialogInfo.content = content;
                                                msg.obj = dialogInfo;
                                                handler.sendMessage(msg);
                                            } else {
                                                handler.sendMessage(handler.obtainMessage(0));
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            handler.sendMessage(handler.obtainMessage(0));
                                        }
                                    });
                                }
                            } else {
                                ToastUtil.showToast(ActivityAbout.this, getResources().getString(R.string.newest_firmware));
                            }
                        }

                        @Override
                        public void onLink(String cnLink, String usLink) {
                            LogUtil.error("CheckVersion", "queryAppLink 2");
                            dismissLoading();
                            String country = sp.getString("keyCountryPolitical", "");
                            // Same region choice as the default-link path, but with the two links
                            // this callback received.
                            if (TextUtils.isEmpty(country)) {
                                Message msg = handler.obtainMessage(1);
                                AppLinkInfo appLinkInfo = new AppLinkInfo();
                                appLinkInfo.cnLink = cnLink;
                                appLinkInfo.usLink = usLink;
                                msg.obj = appLinkInfo;
                                handler.sendMessage(msg);
                                return;
                            }
                            // Only exactly "CN" takes cnLink; any other non-empty code, such as
                            // "JP", takes usLink.
                            if (country.equals("CN")) {
                                upgradeUrl = cnLink;
                            } else {
                                upgradeUrl = usLink;
                            }
                            if (!TextUtils.isEmpty(upgradeUrl)) {
                                if (autoOpen) {
                                    openUpgradeUrl();
                                } else {
                                    appLinkQuery.fetchAppLog(new LinkConfig.AnnouncementCallback() {
                                        @Override
                                        public void onResult(boolean is, String title, String content) {
                                            if (is) {
                                                Message msg = handler.obtainMessage(2);
                                                UpgradeDialogInfo dialogInfo = new UpgradeDialogInfo();
                                                dialogInfo.title = title;
                                                dialogInfo.content = content;
                                                msg.obj = dialogInfo;
                                                handler.sendMessage(msg);
                                            } else {
                                                handler.sendMessage(handler.obtainMessage(0));
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            handler.sendMessage(handler.obtainMessage(0));
                                        }
                                    });
                                }
                            } else {
                                ToastUtil.showToast(ActivityAbout.this, getResources().getString(R.string.newest_firmware));
                            }
                        }
                    });
                } else {
                    dismissLoading();
                    ToastUtil.showToast(ActivityAbout.this, getResources().getString(R.string.newest_firmware));
                }
            }
        });
    }

    private PopupWindow popupWindow;
    private MessageDialog dialog;

    @Override
    protected void onStart() {
        super.onStart();
    }
    private void showLinkPopup(String cnUrl, String usUrl) {
        // setUrls takes the US link first and the CN link second, and the popup is anchored to the
        // bottom of the root view.
        linkPopup.setUrls(usUrl, cnUrl);
        linkPopup.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    private void showUpgradeDialog(String title, String msg) {
        // Kept in a field so the cancel callback can drop it; confirm leaves it set.
        dialog = new MessageDialog(this);
        dialog.setTitleText(title)
                .setMessageText(msg)
                .setConfirmButton(getResources().getString(R.string.goto_upgrade), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        openUpgradeUrl();
                    }
                })
                .setCancelButton(getResources().getString(R.string.cancel), new CancelCallback() {
                    @Override
                    public void onCancel() {
                        dialog = null;
                    }
                });
        dialog.show();
    }

    /**
     * A link to the APK itself is downloaded by DownloadService. Otherwise returns false without
     * launching when no activity can handle the VIEW intent, which avoids ActivityNotFoundException.
     */
    private boolean openUpgradeUrl() {
        if (DownloadService.startIfApk(this, upgradeUrl)) return true;
        Uri uri = Uri.parse(upgradeUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The intent is checked before launch, so with no app to handle the link nothing opens and
        // false is returned.
        if (AppUtils.isIntentAvailable(getActivityContext(), intent)) {
            startActivity(intent);
            enterTransition();
            return true;
        } else {
            return false;
        }
    }

    private void showUpgradeTipDialog() {
        dialog = new MessageDialog(this);
        dialog.setMessageText(R.string.upgrade_tip)
                .setConfirmButton(getResources().getString(R.string.goto_upgrade), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        openUpgradeUrl();
                    }
                })
                .setCancelButton(getResources().getString(R.string.cancel), new CancelCallback() {
                    @Override
                    public void onCancel() {
                        dialog = null;
                    }
                });
        dialog.show();
    }

    /** Upgrade and the link popup start the download here (DownloadService.startIfApk): popupWindow shows it. */
    @Override
    public ComponentName startService(Intent service) {
        // Only a "start" flag resets the bar and shows the popup; every call, "stop" included,
        // still reaches the real service.
        if ("start".equals(service.getStringExtra("flag"))) {
            progressBar.setProgress(0);
            popupWindow.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        return super.startService(service);
    }

    /** DownloadService's broadcasts: the progress in popupWindow, then the new version's install or the failure. */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast sets the bar, so a success or fail without a progress extra resets
            // it to 0 just before the popup closes.
            progressBar.setProgress(intent.getIntExtra("progress", 0));
            if (intent.getAction().equals("my_download_progress")) return;
            popupWindow.dismiss();
            if (intent.getAction().equals("my_download_success")) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the installer open the Uri that FileShareUtil builds for the
                // downloaded file.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.setDataAndType(FileShareUtil.getUri(ActivityAbout.this, (File) intent.getSerializableExtra("file")),
                        "application/vnd.android.package-archive");
                startActivity(install);
            } else {
                // Any action other than progress or success reaches here, which among the three
                // registered ones means fail.
                ToastUtil.showToast(ActivityAbout.this, R.string.upgrade_failure);
            }
        }
    }

    /**
     * Sends the "stop" flag through this activity's startService override, where it does not
     * reopen the progress popup.
     */
    void stopDownloadService() {
        Intent intent = new Intent(ActivityAbout.this, DownloadService.class);
        intent.putExtra("flag", "stop");
        ActivityAbout.this.startService(intent);
    }
}
