/*
 * Drives the login screen: it loads saved accounts into an autocomplete field, fills in the last
 * account and may submit it, and runs account, demo and local logins with timed retries. Work
 * moves through two handlers. Delayed messages 0, 2 and 4 are queued on baseHandler, and their
 * codes are the ones LoginMessageCallback serves; LoginHandler serves 1, 3 and 5, which save the
 * account and run the follow-up sign-in, open the main screen, or ask for a country. The login,
 * demo, local-login, register and forget-password buttons all need a stored "keyCountryPolitical"
 * value first. The fields canceled, errorStartTime and firstErrorTime are shared state that the
 * retry loops read and reset.
 */
package com.pelrelio.activity.login;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.activity.more.ActivityProblemFeedback;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.CloudConfig;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.push.PushSupport;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.model.DbXmAccount;
import com.pelrelio.linkconfig.CachedLinkConfig;
import com.pelrelio.linkconfig.LinkConfig;
import com.pelrelio.myutil.BuildUtils;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.service.XmInitMsgService;
import com.pelrelio.service.XmLogUploadService;
import com.pelrelio.service.test.TestServiceCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.LoadingDialog;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.editview.PasswordText;
import com.xm.logger_lib.ActionTracker;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.KeyValue;
import com.nordaren.core.exception.XmLoginBaseException;
import com.nordaren.core.exception.XmLoginNetException;
import com.nordaren.core.exception.XmLoginServerException;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.task.TaskBody;
import com.nordaren.utils.task.TaskCallback;
import com.nordaren.utils.task.TaskExecutor;
import com.nordaren.utils.task.TaskResult;
import com.nordaren.utils.timer.RepeatTimer;
import com.nordaren.utils.handler.MessageHandler;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ErrorHandler through handleAccountError and PermissionCallback through
 * onRequestResult; onClick switches on the view ids bound in initViews.
 */
public class LoginActivity extends BaseActivity implements ErrorHandler, PermissionCallback {
    private LinearLayout demoLoginLayout;
    private LinearLayout localLoginLayout;
    private LinearLayout bottomLayout;
    private View alphaView;
    /**
     * Replaced by a new adapter, never updated in place, whenever the account list changes; it
     * wraps accountNames, which has to stay index-aligned with accounts.
     */
    private AccountAdapter accountAdapter;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;

    /**
     * Asset opened by startVideo; if openFd cannot find it, the IOException is only printed by
     * surfaceCreated.
     */
    private String videoFileName = "login_vedio.mp4";
    private SharedPreferences preferences;
    private CountryChoiceReceiver countryReceiver;
    private DeviceInfo networkChecker;
    private LinkConfig linkConfig;

    private View showPasswordButton;
    private MessageDialog relocateDialog;
    private PasswordText passwordText;
    private AutoCompleteTextView accountText;
    private IAccountDao accountDao;
    private List<DbXmAccount> accounts;

    /**
     * Read from AUTO_LOGIN_KEY only in autoLoginCheck; set true by saveAccount and fillFromIntent,
     * and false on a dropdown pick, on restart, and when no stored account matches.
     */
    private boolean autoLogin;
    private boolean passwordVisible;
    /**
     * True once the password field has been filled from storage; the user's next password edit
     * then replaces the stored text with only the typed characters, and the next account edit
     * clears the password. Each watcher sets it back to false when it acts on it.
     */
    private boolean ignoreTextChange = false;

    private Button loginButton;
    private ImageButton accountSpinnerButton;
    private ImageButton clearButton;
    private SurfaceView videoView;
    private MediaPlayer mediaPlayer;
    private Handler handler = new LoginHandler(this);
    /**
     * Uptime stamps of the last five taps on the tap view, oldest first; onTapCounter shifts and
     * checks them.
     */
    private long[] tapTimes = new long[5];
    private LoginMessageCallback messageCallback = new LoginMessageCallback();
    private TestServiceCallback testListener = new TestServiceCallback() {

    };

    /**
     * Set by goToMain; once true, the double back press in onKeyUp no longer exits the app.
     */
    boolean loggedIn = false;

    /**
     * 取消登录
     */
    private boolean canceled = false;
    /**
     * Passed to every show and dismiss of the loading dialog; its back-press hook sets canceled,
     * which the retry code reads only when an attempt fails, so an attempt already queued still
     * runs.
     */
    private CancelDialogListener cancelListener = new CancelDialogListener();

    /**
     * Time of the first failure in a run of 1201 errors in doAmazonLogin; zero means no run is
     * open.
     */
    private long firstErrorTime = 0;
    /**
     * Time of the first failure in the current chain of demo or account login retries; retrying
     * stops 20 seconds after it. Zero means unset, and each terminal branch of the onErr callbacks
     * resets it to zero.
     */
    private long errorStartTime = 0;
    /**
     * Names shown in the dropdown, at the same indexes as the rows in accounts.
     */
    private List<String> accountNames = new ArrayList<>();
    private AccountDeleteListener deleteListener = new AccountDeleteListener();

    /**
     * Set by a back press and cleared by exitTimer 2.5 seconds later; a second back press while it
     * is true exits.
     */
    private boolean exitPending = false;
    /**
     * One-shot timer whose timeout closes the double-back window.
     */
    RepeatTimer exitTimer = new RepeatTimer(false) {
        @Override
        public void onTimeout() {
            exitPending = false;
        }
    };

    /**
     * Five buttons share one gate. With a stored "keyCountryPolitical" value, each marks the init
     * service as not using location, starts it only when accountHolder is not yet initialised, and
     * runs its action. Without that value the switch breaks to the tail, which opens the relocate
     * dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_login:
                if (!TextUtils.isEmpty(preferences.getString("keyCountryPolitical", ""))) {
                    XmInitMsgService.useLocationInit = false;
                    if (!accountHolder.isInited()) {
                        this.startService(new Intent(this, XmInitMsgService.class));
                    }
                    checkAndLogin();
                    return;
                }
                break;
            case R.id.btn_login_experience:
                if (!TextUtils.isEmpty(preferences.getString("keyCountryPolitical", ""))) {//通过国家码选择服务器就需要注释了
                    XmInitMsgService.useLocationInit = false;
                    if (!accountHolder.isInited()) {
                        this.startService(new Intent(this, XmInitMsgService.class));
                    }
                    // demoLogin does not show the dialog itself, so it is shown here;
                    // loginAfterDelay then queues message 2 for 20 ms later.
                    showLoadingDialog(cancelListener);
                    loginAfterDelay();
                    return;
                }
                break;
            case R.id.btn_local_login:
                if (!TextUtils.isEmpty(preferences.getString("keyCountryPolitical", ""))) {//通过国家码选择服务器就需要注释了
                    XmInitMsgService.useLocationInit = false;
                    if (!accountHolder.isInited()) {
                        this.startService(new Intent(this, XmInitMsgService.class));
                    }
                    localLogin();
                    return;
                }
                break;
            case R.id.btn_login_register:
                if (!TextUtils.isEmpty(preferences.getString("keyCountryPolitical", ""))) {
                    XmInitMsgService.useLocationInit = false;
                    if (!accountHolder.isInited()) {
                        this.startService(new Intent(this, XmInitMsgService.class));
                    }
                    openRegister();
                    return;
                }
                break;
            case R.id.btn_login_forget_psw:
                if (!TextUtils.isEmpty(preferences.getString("keyCountryPolitical", ""))) {
                    XmInitMsgService.useLocationInit = false;
                    if (!accountHolder.isInited()) {
                        this.startService(new Intent(this, XmInitMsgService.class));
                    }
                    openForgetPassword();
                    return;
                }
                break;
            // 129 and 145 are the text input types for a masked and a visible password; the button
            // background is switched along with the type so the two stay matched.
            case R.id.cb_see_psw:
                if (this.passwordVisible) {
                    view.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
                    this.passwordText.setInputType(129);
                    this.passwordVisible = false;
                } else if (!this.passwordVisible) {
                    view.setBackground(getResources().getDrawable(R.drawable.showpsw));
                    this.passwordText.setInputType(145);
                    this.passwordVisible = true;
                }
                return;
            case R.id.btn_login_problem_feedback:
                this.startActivity(new Intent(this, ActivityProblemFeedback.class));
                playTransition();
                return;
            case R.id.tap:
                onTapCounter();
                return;
            default:
                return;
        }
        // Reached only through a break, that is, when no country is stored; message 5 makes
        // LoginHandler show the relocate dialog.
        XmInitMsgService.useLocationInit = false;
        this.handler.sendEmptyMessage(5);
    }

    /**
     * Looks up the widgets and attaches their listeners. It has to run after setContentView and
     * before fillAccount or autoLoginCheck, which use accountText, passwordText and
     * showPasswordButton.
     */
    private void initViews() {
        int softInputMode = getWindow().getAttributes().softInputMode;
        // Only this branch registers the surface callback, so startVideo, which reads videoView,
        // can run only when videoView was looked up here.
        if (CloudConfig.isChineseLocale(this)) {
            videoView = (SurfaceView) this.findViewById(R.id.login_video);
            videoView.getHolder().setKeepScreenOn(true);
            videoView.getHolder().addCallback(new VideoSurfaceCallback());
            alphaView = findViewById(R.id.view_alpha_view);
            bottomLayout = findViewById(R.id.lin_bottom);
        }
        demoLoginLayout = findViewById(R.id.demo_login);
        localLoginLayout = findViewById(R.id.local_login);

        bindClickView(R.id.tap);
        loginButton = (Button) bindClickView(R.id.btn_login_login);
        // Stays unclickable until the password watcher sees at least six characters.
        loginButton.setClickable(false);
        bindClickView(R.id.btn_login_experience);
        bindClickView(R.id.btn_local_login);
        bindClickView(R.id.btn_login_register);
        bindClickView(R.id.btn_login_forget_psw);
        bindClickView(R.id.btn_login_problem_feedback);
        showPasswordButton = bindClickView(R.id.cb_see_psw);
        clearButton = findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountText.setText("");
                passwordText.setText("");
            }
        });
        accountSpinnerButton = findViewById(R.id.account_spinner);
        accountSpinnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty account field, the adapter's filter is run with a null constraint
                // and the adapter is attached again before the dropdown opens; with text present,
                // the dropdown opens on the current filter.
                if (accountAdapter != null && FileNameUtils.isEmpty(accountText.getText().toString())) {
                    accountAdapter.getFilter().filter(null);
                    accountText.setAdapter(accountAdapter);
                }
                accountText.showDropDown();
            }
        });
        this.passwordText = findViewById(R.id.et_login_password);
        this.passwordVisible = false;
        // passwordVisible was just set to false, so this always picks the masked type 129.
        this.passwordText.setInputType(this.passwordVisible ? 145 : 129);
        // Enforces the replace-on-edit rule for a password filled from storage: while
        // ignoreTextChange is true, the characters added by the next edit are captured and become
        // the whole field.
        this.passwordText.addTextChangedListener(new TextWatcher() {
            private String pendingText = "";
            private String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
                // Keeps the filled text so onTextChanged can tell which characters the edit
                // appended.
                if (LoginActivity.this.ignoreTextChange) {
                    this.previousText = cs.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if (LoginActivity.this.ignoreTextChange) {
                    String p = cs.toString();
                    // Only an edit that keeps the old text as a prefix yields a suffix. For
                    // example, filled "abcdefgh" plus a typed "x" gives "abcdefghx" and
                    // pendingText "x". A deletion or a mid-text insert leaves pendingText empty,
                    // so the field ends up blank.
                    if (p.startsWith(this.previousText)) {
                        this.pendingText = p.substring(this.previousText.length(), p.length());
                    }
                }
                // Enables login at six or more characters; for example, five characters keep the
                // button unclickable with the disabled background.
                if (cs.length() >= 6) {
                    loginButton.setClickable(true);
                    loginButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button));
                } else {
                    loginButton.setClickable(false);
                    loginButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button_disable));
                }
            }

            @Override
            public void afterTextChanged(Editable et) {
                // The flag is cleared before clear() and append(), so the nested callbacks those
                // two edits fire take the normal path and do not enter this block again.
                if (LoginActivity.this.ignoreTextChange) {
                    LoginActivity.this.ignoreTextChange = false;
                    et.clear();
                    et.append(this.pendingText);
                    this.pendingText = "";
                    if (et instanceof Spannable) {
                        Selection.setSelection(et, et.length());
                    }
                    // The show-password toggle, hidden while a stored password was in the field,
                    // comes back once the user has typed their own.
                    showPasswordButton.setVisibility(View.VISIBLE);
                } else if (et instanceof Spannable) {
                    // Keeps the cursor at the end after ordinary edits.
                    Selection.setSelection(et, et.length());
                }
            }
        });

        accountText = findViewById(R.id.et_login_account);
        accountText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The clear button is shown only while the field has both focus and text.
                if (hasFocus) {
                    if (TextUtils.isEmpty(accountText.getText().toString())) {
                        return;
                    }
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        // Returns false, so every key event goes on to the field's default handling.
        accountText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                int action = keyEvent.getAction();

                return false;
            }
        });
        // Fills from the row's tv_account text rather than from the position, then turns autoLogin
        // off so a picked account is not submitted.
        accountText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                TextView usernameView = view.findViewById(R.id.tv_account);
                LoginActivity.this.fillAccount(usernameView.getText().toString());
                LoginActivity.this.autoLogin = false;
                Editable text = null;
                // The cursor is moved only when the field has focus; otherwise text stays null and
                // the instanceof check fails.
                if (accountText.isFocused()) {
                    text = accountText.getText();
                }
                if (text instanceof Spannable) {
                    Selection.setSelection(text, text.length());
                }
                hideSoftInput();
            }
        });
        this.accountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE keeps the clear button's space in the layout, unlike the GONE used
                // when focus is lost.
                if (TextUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else if (accountText.hasFocus()) {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Editing the account after a stored fill drops the filled password, so a stored
                // password is not left next to a different account name.
                if (ignoreTextChange) {
                    passwordText.setText("");
                    ignoreTextChange = false;
                }
            }
        });
    }

    /**
     * Handles the adapter's delete action; position indexes both accounts and accountNames, and
     * both are removed at the same index so they stay aligned.
     */
    private class AccountDeleteListener implements AccountAdapter.OnDeleteListener {

        @Override
        public void onDelete(View view, int position) {
            // Forgets the remembered last account when the field currently shows that name,
            // whichever row is being deleted; commit() writes the change synchronously.
            if (accountText.getText().toString().trim().equals(sharedPrefs.getString(CommonConstants.LAST_ACCOUNT_KEY, ""))) {
                sharedPrefs.edit().putString(CommonConstants.LAST_ACCOUNT_KEY, null).commit();//remove the preferences for last account.
            }
            // Empties both fields only if the account field shows the deleted account's name,
            // compared exactly after trimming.
            if (accountText.getText().toString().trim().equals(accounts.get(position).getUserName())) {
                accountText.setText("");
                passwordText.setText("");
            }

            // The DAO delete uses the row object, so it runs before the list removals that would
            // shift the indexes.
            accountDao.deleteAccount(accounts.get(position));
            accountNames.remove(position);
            accounts.remove(position);
            // A new adapter is built over the shortened name list instead of notifying the old
            // one.
            accountAdapter = new AccountAdapter(getActivityContext(), accountNames, deleteListener);
            accountText.setAdapter(accountAdapter);
            accountAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles messages sent to handler: 1 saves the account and runs the follow-up sign-in, 3
     * opens the main screen, 5 shows the relocate dialog; any other code is ignored.
     */
    private static class LoginHandler extends WeakHandler<LoginActivity> {

        LoginHandler(LoginActivity loginActivity) {
            super(loginActivity);
        }

        @Override
        public void onMessage(final LoginActivity activity, Message message) {
            switch (message.what) {
                case 1:
                    // Message 1 is sent only from doAmazonLogin's onSuc, with the credentials in
                    // obj and the user id in arg1.
                    final LoginCredentials credentials = (LoginCredentials) message.obj;
                    activity.saveAccount(message.arg1, credentials.username, credentials.password);
                    // Server type and token are computed on this thread before the worker starts,
                    // with the same rules doAmazonLogin used.
                    final int serverType = activity.getServerType();
                    final String token = activity.getLoginToken(serverType);
                    // xmIotLogin runs on a new thread; all three outcomes end in goToMain, so
                    // entry to the main screen does not depend on this follow-up sign-in.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            activity.accountHolder.xmIotLogin(credentials.username, credentials.password, token, serverType, new OnXmListener<XmAccount>() {
                                @Override
                                public void onErr(XmErrInfo error) {
                                    activity.dismissLoadingDialog(activity.cancelListener);
                                    activity.goToMain();
                                }

                                @Override
                                public void onSuc(XmAccount account) {
                                    activity.accountHolder.xmIotMgrSignIn(new OnXmSimpleListener() {
                                        @Override
                                        public void onErr(XmErrInfo error) {
                                            // After a failed manager sign-in, the IoT session is
                                            // logged out before moving on.
                                            activity.accountHolder.xmIotLogout();
                                            activity.dismissLoadingDialog(activity.cancelListener);
                                            activity.goToMain();
                                        }

                                        @Override
                                        public void onSuc() {
                                            activity.dismissLoadingDialog(activity.cancelListener);
                                            activity.goToMain();
                                        }
                                    });
                                }
                            });
                        }
                    }).start();
                    break;
                case 3:
                    activity.goToMain();
                    break;
                case 5:
                    activity.showRelocateDialog();
                    break;
            }
        }
    }

    /**
     * Carries the username and password in Message.obj between the login methods and the two
     * handlers.
     */
    private static class LoginCredentials {
        String password;
        String username;

        LoginCredentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Serves the delayed login messages queued on baseHandler: 0 runs doAmazonLogin again with the
     * carried credentials, 4 runs localLogin again and 2 runs demoLogin again. It returns false in
     * every case.
     */
    private static class LoginMessageCallback implements MessageHandler.MessageCallback<LoginActivity> {
        @Override
        public boolean onMessage(LoginActivity activity, Message message) {
            switch (message.what) {
                case 0:
                    LoginCredentials credentials = (LoginCredentials) message.obj;
                    activity.doAmazonLogin(credentials.username, credentials.password);
                    break;
                case 4:
                    activity.localLogin();//返回进行本地登录
                    break;
                case 2:
                    activity.demoLogin();
                    break;
            }
            return false;
        }
    }

    /**
     * 静音循环播放登录视频
     */
    private void startVideo() throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        AssetFileDescriptor descriptor = getAssets().openFd(this.videoFileName);
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.reset();
        // 3 is AudioManager.STREAM_MUSIC; a volume of 0 on both channels mutes the video.
        this.mediaPlayer.setAudioStreamType(3);
        this.mediaPlayer.setVolume(0.0f, 0.0f);
        this.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // Closing the descriptor right after setDataSource is allowed because MediaPlayer keeps
        // its own reference to the file.
        descriptor.close();
        this.mediaPlayer.setDisplay(this.videoView.getHolder());
        this.mediaPlayer.setLooping(true);
        // prepare() is synchronous, so the surface callback that called this waits until the video
        // is ready.
        this.mediaPlayer.prepare();
        this.mediaPlayer.start();
    }

    /**
     * 延迟登陆函数
     */
    private void loginAfterDelay() {
        // A 20 ms delay; the demo login itself runs when message 2 arrives.
        scheduleLogin(20);
    }

    /**
     * 延迟登录(时间)
     */
    private void scheduleLogin(long when) {
        // Clears any earlier cancel so the new attempt can keep retrying, then queues message 2
        // for demoLogin.
        this.canceled = false;
        baseHandler.sendEmptyMessageDelayed(2, when);
    }


    /**
     * Fills the fields from LAST_ACCOUNT_KEY and, when AUTO_LOGIN_KEY is true, submits them 20 ms
     * later; it does nothing without a DAO.
     */
    private void autoLoginCheck() {
        if (this.accountDao == null) {
            return;
        }
        this.autoLogin = this.sharedPrefs.getBoolean(CommonConstants.AUTO_LOGIN_KEY, false);
        // fillAccount queries the DAO itself, so this works before setupAccountAdapter has filled
        // accounts.
        boolean result = fillAccount(this.sharedPrefs.getString(CommonConstants.LAST_ACCOUNT_KEY, ""));
        if (!result) {
            // No stored match: the loading dialog is shown and hideLoading is called right away,
            // and autoLogin is turned off.
            showLoadingDialog(cancelListener);
            hideLoading();
            this.autoLogin = false;
            return;
        }
        if (this.autoLogin) {
            showLoadingDialog(cancelListener);
            ActionTracker.track(ActionType.Login,
                    new KeyValue("username", accountText.getText().toString()),
                    new KeyValue("log", "#auto login begin!"));
            // Submits the field contents as filled, so the username keeps the exact form stored
            // under LAST_ACCOUNT_KEY rather than the lowercase form checkAndLogin sends.
            loginDelayed(this.accountText.getText().toString(), this.passwordText.getText().toString());
        }
    }

    /**
     * Queries all stored accounts through TaskExecutor; the callback rebuilds accountNames in the
     * same order as accounts and wraps it in a new adapter.
     */
    private void setupAccountAdapter() {
        TaskExecutor.execute(new TaskBody() {
            @Override
            public TaskResult run(TaskResult.TaskParam taskValue) {
                queryAccounts();
                if (accounts == null) {
                    return TaskResult.failure();
                }
                return TaskResult.success();
            }
        }, new TaskCallback() {
            @Override
            public void onResult(TaskResult.TaskValue taskValue) {
                // Cleared first so a repeated call does not duplicate names; when the query
                // returned null, the list stays empty and the old adapter remains attached.
                accountNames.clear();
                if (accounts == null) {
                    return;
                }
                for (int i = 0; i < accounts.size(); i++) {
                    accountNames.add(accounts.get(i).getUserName());
                }

                accountAdapter = new AccountAdapter(getActivityContext(), accountNames, deleteListener);
                accountText.setAdapter(accountAdapter);
            }
        }, null);
    }

    private void queryAccounts() {
        this.accounts = accountDao.queryForAllAccount();
    }

    /**
     * Returns true in every case, so checkAndLogin always goes on to submit.
     */
    private boolean checkInput() {
        accountText.getText().toString().trim();
        this.passwordText.getText().toString();
        return true;
    }

    /**
     * Looks up username case-insensitively among all stored accounts. On a match it writes
     * username as given, puts the stored password in masked, hides the show-password toggle and
     * sets ignoreTextChange. It returns false, leaving the fields untouched, when the query
     * returns null or nothing matches.
     */
    private boolean fillAccount(String username) {
        List<DbXmAccount> accounts = this.accountDao.queryForAllAccount();
        if (accounts == null) {
            return false;
        }
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getUserName().toLowerCase().equals(username.toLowerCase())) {
                accountText.setText(username);
                passwordText.setInputType(129);
                showPasswordButton.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
                showPasswordButton.setVisibility(View.INVISIBLE);
                String password = accounts.get(i).getPassword();

                // The flag is false while the password is set, so the watcher treats the fill as a
                // normal edit; it is then set true so the user's next edit replaces the stored
                // password.
                this.ignoreTextChange = false;
                passwordText.setText(password);
                this.ignoreTextChange = true;
                return true;
            }
        }
        return false;
    }

    /**
     * 控制延时登陆
     */
    private void checkAndLogin() {
        // Shows the loading dialog and queues message 0 with the current fields 20 ms later.
        LogUtil.d("LoginActivity", "checkAndLogin");
        if (this.checkInput()) {
            showLoadingDialog(cancelListener);
            // The username is lowercased before it is sent, and saveAccount matches names exactly,
            // so the saved row uses this form; for example, typing "Alice" saves or updates
            // "alice".
            String username = this.accountText.getText().toString().toLowerCase();
            String password = this.passwordText.getText().toString();

            ActionTracker.track(ActionType.Login,
                    new KeyValue("username", username),
                    new KeyValue("log", "#user click login begin!"));
            loginDelayed(username, password);
        }
    }

    /**
     * Queues message 4, which runs localLogin again after 20 ms; clearing canceled first lets that
     * run keep retrying.
     */
    private void sendErrorMessage() {
        canceled = false;
        baseHandler.sendEmptyMessageDelayed(4, 20);
    }

    /**
     * Without a network it only shows a toast. Otherwise, each onErr reports through
     * handleCommonError and, unless the user cancelled, runs localLogin again 20 ms later through
     * message 4. Retries continue until success, a cancel, or loss of network, which the rerun
     * checks first.
     */
    private void localLogin() {
        if (!networkChecker.isNetworkAvailable()) {
            ToastUtil.show(this.getActivityContext(), R.string.your_phone_have_no_net);
            return;
        }
        showLoadingDialog(cancelListener);
        try {
            accountHolder.xmLocalLogin(new OnXmListener<XmAccount>() {
                @Override
                public void onSuc(XmAccount xmAccount) {
                    dismissLoadingDialog(cancelListener);
                    goToMain();
                }

                @Override
                public void onErr(XmErrInfo error) {
                    dismissLoadingDialog(cancelListener);
                    handleCommonError(error.errId, error.errCode);
                    if (!canceled) {
                        sendErrorMessage();
                    }
                }
            });
        } catch (XmLoginBaseException exception2) {
            if (!canceled) {
                sendErrorMessage();
            } else {
                dismissLoadingDialog(cancelListener);
            }
            exception2.printStackTrace();
        } catch (XmLoginNetException exception) {
            dismissLoadingDialog(cancelListener);
            exception.printStackTrace();
        } catch (XmLoginServerException exception1) {
            dismissLoadingDialog(cancelListener);
            ToastUtil.show(this, R.string.this_account_has_been_logged_on_another_device);
            exception1.printStackTrace();
        }
    }

    /**
     * 点击返回键退出APP
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Two back presses within 2.5 seconds exit the app, unless a login has already finished.
        // The toast and the timer restart on every press, including the one that exits, and the
        // method returns true for every key.
        if (android.view.KeyEvent.KEYCODE_BACK == keyCode) {
            if (exitPending && !loggedIn) {
                appManager.exitApp();
            }
            ToastUtil.show(this, getResources().getString(R.string.exit_warn));
            exitPending = true;
            exitTimer.cancel();//取消当前的定时任务
            exitTimer.scheduleRepeating(2500, false);
        }
        return true;
    }

    /**
     * Shrinks the local login panel from full size to zero over 500 ms on a decelerating curve.
     * The animator is built once and reused, and a call while it is running is ignored.
     */
    private void hideLoginPanel() {
        if (hideAnimator == null) {
            hideAnimator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0f)
            );
            hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float scaleX = (float) valueAnimator.getAnimatedValue("scaleX");
                    float scaleY = (float) valueAnimator.getAnimatedValue("scaleY");
                    localLoginLayout.setScaleX(scaleX);
                    localLoginLayout.setScaleY(scaleY);
                }
            });
            hideAnimator.setInterpolator(new DecelerateInterpolator(2));
            hideAnimator.setDuration(500);
            hideAnimator.setTarget(localLoginLayout);
        }
        if (hideAnimator.isStarted() || hideAnimator.isRunning()) {
            return;
        }
        hideAnimator.start();
        // The panel becomes GONE after 400 ms, before the 500 ms animation ends, so the end of the
        // shrink is not drawn.
        localLoginLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                localLoginLayout.setVisibility(View.GONE);
            }
        }, 400);
    }

    /**
     * Grows the local login panel from zero to full size with an animator that is built once,
     * mirroring hideLoginPanel.
     */
    private void showLoginPanel() {
        if (showAnimator == null) {
            showAnimator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
            );
            showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float scaleX = (float) valueAnimator.getAnimatedValue("scaleX");
                    float scaleY = (float) valueAnimator.getAnimatedValue("scaleY");
                    localLoginLayout.setScaleX(scaleX);
                    localLoginLayout.setScaleY(scaleY);
                }
            });
            showAnimator.setInterpolator(new DecelerateInterpolator(2));
            showAnimator.setDuration(500);
            showAnimator.setTarget(localLoginLayout);
        }
        // Also skipped when the panel is already visible, so the grow is never restarted on a
        // panel that is showing.
        if (showAnimator.isStarted() || showAnimator.isRunning() || localLoginLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // Visibility is set before the animation starts so that the frames starting from scale 0
        // are drawn.
        localLoginLayout.setVisibility(View.VISIBLE);
        showAnimator.start();
    }

    /**
     * demo登陆
     */
    private void demoLogin() {
        // Start of this attempt; how long the attempt takes sets the delay before the next try.
        final long timeBegin = System.currentTimeMillis();
        try {
            accountHolder.xmLoginDemo(new OnXmListener<XmAccount>() {
                @Override
                public void onSuc(XmAccount xmAccount) {
                    dismissLoadingDialog(cancelListener);
                    handler.sendEmptyMessage(3);
                }

                @Override
                public void onErr(XmErrInfo error) {
                    // errorStartTime marks the first failure of the chain and keeps its value
                    // across retries, so the 20 second limit counts from that first failure.
                    if (errorStartTime == 0) {
                        errorStartTime = System.currentTimeMillis();
                    }
                    if (handleAccountError((int) error.errId, (int) error.errCode)) {
                        //处理登陆失败的相关操作
                        errorStartTime = 0;
                        dismissLoadingDialog(cancelListener);
                        return;
                    }
                    //检查是否可以链接网络
                    if (!networkChecker.isNetworkAvailable()) {
                        errorStartTime = 0;
                        dismissLoadingDialog(cancelListener);
                        ToastUtil.show(getActivityContext(), R.string.your_phone_have_no_net);
                        return;
                    }
                    if (!canceled) {
                        // After 20 seconds of failures, the dialog closes and a generic message is
                        // shown unless handleCommonError already reported the error.
                        if (System.currentTimeMillis() - errorStartTime >= 20 * 1000) {
                            dismissLoadingDialog(cancelListener);
                            if (!handleCommonError(error.errId, error.errCode)) {
                                ToastUtil.show(getActivityContext(), R.string.login_exception_err);
                            }
                            errorStartTime = 0;
                            return;
                        }
                        // The retry delay equals how long this attempt took, reduced to 10 ms once
                        // it reaches 300 ms. For example, a failure after 120 ms retries in 120
                        // ms, and one after 2 s retries in 10 ms.
                        long whenTime = System.currentTimeMillis() - timeBegin;
                        if (whenTime >= 300) {
                            whenTime = 10;
                        }
                        scheduleLogin(whenTime);
                    } else {
                        dismissLoadingDialog(cancelListener);
                        errorStartTime = 0;
                        if (!handleCommonError(error.errId, error.errCode)) {
                            ToastUtil.show(getActivityContext(), R.string.login_exception_err);
                        }
                    }
                }
            });
        } catch (Exception e) {
            //检查是否可以链接网络
            if (!networkChecker.isNetworkAvailable()) {
                dismissLoadingDialog(cancelListener);
                ToastUtil.show(getActivityContext(), R.string.your_phone_have_no_net);
                return;
            }
            if (!canceled) {
                long delay = System.currentTimeMillis() - timeBegin;
                if (delay >= 300) {
                    delay = 10;
                }
                scheduleLogin(delay);
            } else {
                dismissLoadingDialog(cancelListener);
                ToastUtil.show(getActivityContext(), R.string.login_exception_err);
            }
        }
    }

    /**
     * Submits the account login with the type from getServerType and the token from getLoginToken.
     * Success passes the result to message 1 on handler. Failure goes through a fixed order of
     * checks: the 1201 window, account errors, the network, the 20 second limit, and then a timed
     * retry, or a stop if the user cancelled.
     */
    private void doAmazonLogin(final String username, final String password) {
        final long startTime = System.currentTimeMillis();
        try {
            final int type = getServerType();
            final String token = getLoginToken(type);
            accountHolder.xmAmazonLogin(username, password, token, type, new OnXmListener<XmAccount>() {
                @Override
                public void onSuc(XmAccount xmAccount) {
                    // Ends the tracked login action as a success with the user id before handing
                    // over to message 1.
                    ActionTracker.end(ActionType.Login, false, new KeyValue("userid", xmAccount.getmUserId() + ""));
                    Message sucMessage = handler.obtainMessage(1);
                    sucMessage.obj = new LoginCredentials(username, password);
                    sucMessage.arg1 = xmAccount.getmUserId();
                    handler.sendMessage(sucMessage);
                }

                @Override
                public void onErr(XmErrInfo error) {
                    // firstErrorTime opens the 1201 window and errorStartTime opens the 20 second
                    // limit; both keep their values across retries.
                    if (firstErrorTime == 0) firstErrorTime = System.currentTimeMillis();
                    if (errorStartTime == 0) {
                        errorStartTime = System.currentTimeMillis();
                    }
                    // Code 1201 is retried every second for up to 14 s after the first failure.
                    // For example, with the first failure at 0 s, a 1201 at 13 s retries, while
                    // one at 15 s falls through and handleAccountError reports a login on another
                    // device.
                    if (error.errCode == 1201 && System.currentTimeMillis() - firstErrorTime < 14 * 1000) {
                        sendLoginMessage(username, password, 1000);
                        return;
                    }
                    // Reset so a later 1201 opens a fresh window.
                    firstErrorTime = 0;
                    if (handleAccountError((int) error.errId, (int) error.errCode)) {
                        //账号不存在，密码错误等错误
                        dismissLoadingDialog(cancelListener);
                        ActionTracker.end(ActionType.Login, true);
                        errorStartTime = 0;
                        return;
                    }
                    //检查是否可以链接网络
                    if (!networkChecker.isNetworkAvailable()) {
                        ActionTracker.append(ActionType.Login, new KeyValue("log", "#isHaveAvailableNet check false!"));
                        dismissLoadingDialog(cancelListener);
                        ToastUtil.show(getActivityContext(), R.string.your_phone_have_no_net);
                        ActionTracker.end(ActionType.Login, true);
                        errorStartTime = 0;
                        return;
                    }
                    if (!canceled) {
                        if (System.currentTimeMillis() - errorStartTime >= 20 * 1000) {
                            dismissLoadingDialog(cancelListener);
                            if (!handleCommonError(error.errId, error.errCode)) {
                                ToastUtil.show(getActivityContext(), R.string.login_exception_err);
                            }
                            ActionTracker.end(ActionType.Login, true);
                            errorStartTime = 0;
                            return;
                        }
                        // Same delay rule as demoLogin: the attempt's duration, or 10 ms once that
                        // reaches 300 ms.
                        long whenTime = System.currentTimeMillis() - startTime;
                        if (whenTime >= 300) {
                            whenTime = 10;
                        }
                        sendLoginMessage(username, password, whenTime);
                    } else {
                        ActionTracker.end(ActionType.Login, true);
                        dismissLoadingDialog(cancelListener);
                        if (!handleCommonError(error.errId, error.errCode)) {
                            ToastUtil.show(getActivityContext(), R.string.login_exception_err);
                        }
                        errorStartTime = 0;
                    }
                }
            });
        } catch (Exception e) {
            //检查是否可以链接网络
            LogUtil.d("Login", "--pelrelioSystem.xmLogin--" + e.toString());
            if (!networkChecker.isNetworkAvailable()) {
                ActionTracker.append(ActionType.Login, new KeyValue("log", "#isHaveAvailableNet check false!"));
                ActionTracker.end(ActionType.Login, true);
                dismissLoadingDialog(cancelListener);
                ToastUtil.show(getActivityContext(), R.string.your_phone_have_no_net);
                return;
            }
            // A thrown exception retries with the same delay rule, but without the 20 second limit
            // or the account-error check.
            if (!canceled) {
                long delay = System.currentTimeMillis() - startTime;
                if (delay >= 300) {
                    delay = 10;
                }
                sendLoginMessage(username, password, delay);
            } else {
                ActionTracker.append(ActionType.Login, new KeyValue("log", "#isCanceledlogin check true!"));
                ActionTracker.end(ActionType.Login, true);
                dismissLoadingDialog(cancelListener);
                ToastUtil.show(getActivityContext(), R.string.login_exception_err);
            }
        }
    }

    /**
     * The message comes from handler's pool but is sent through baseHandler, which becomes its
     * target, so code 0 is delivered by baseHandler and not by LoginHandler.
     */
    private void sendLoginMessage(String username, String password, long whenTime) {
        canceled = false;
        Message message = handler.obtainMessage(0);
        message.obj = new LoginCredentials(username, password);
        baseHandler.sendMessageDelayed(message, whenTime);
    }

    /**
     * A 20 ms delay for a first attempt.
     */
    private void loginDelayed(String username, String password) {
        sendLoginMessage(username, password, 20);
    }

    /**
     * 返回推送类型：1 为 xg，2 为 gcm，3 为百度
     */
    private int getServerType() {
        // The country falls back to the stored political country. The server code falls back to
        // keyServerCodeDev, then to the key formed by "keycountry2servecode" plus the country.
        boolean isLogUseGCM = PushSupport.getInstance().isPushSupported(this);
        String userCountry = accountHolder.xmGetUserLoginCountry();
        String xm_code = accountHolder.xmGetServerCode();
        if (FileNameUtils.isEmpty(userCountry)) userCountry = getPrefString("keyCountryPolitical", "");
        if (FileNameUtils.isEmpty(xm_code)) {
            xm_code = getPrefString("keyServerCodeDev", "");
            if (FileNameUtils.isEmpty(xm_code))
                xm_code = getPrefString("keycountry2servecode" + userCountry, "");
        }
        // With a server code, "sh" gives 1. Otherwise, when push is supported, a CN user with a
        // stored gcm token gets 1 if no user id is stored and 2 if one is; a non-CN user gets 2
        // with a gcm token, or else 1 when no user id is stored. Every other case falls through to
        // 3.
        if (!FileNameUtils.isEmpty(xm_code)) {
            if (xm_code.equals("sh")) return 1;
            else if (isLogUseGCM) {
                if (userCountry.equals("CN")) {
                    if (!getSharedPreferences("SHAREDPERENCES_NAME", 0).getString("sp_key_gcm_token", "androidErrorToken").equals("androidErrorToken")) {
                        if (getSharedPreferences("SHAREDPERENCES_NAME", 0).getString("sp_key_baidu_userid", "androidErrorToken").equals("androidErrorToken"))
                            return 1;
                        else {
                            return 2;
                        }
                    }
                } else {
                    if (!getSharedPreferences("SHAREDPERENCES_NAME", 0).getString("sp_key_gcm_token", "androidErrorToken").equals("androidErrorToken"))
                        return 2;
                    else if (getSharedPreferences("SHAREDPERENCES_NAME", 0).getString("sp_key_baidu_userid", "androidErrorToken").equals("androidErrorToken")) {
                        return 1;
                    }
                }
            }
        } else {
            // Without a server code, an empty or CN country gives 1. Otherwise the same token
            // checks as for non-CN users apply, and a device without push support gets 3.
            if (FileNameUtils.isEmpty(userCountry) || userCountry.equals("CN")) {
                return 1;
            } else if (isLogUseGCM) {
                if (!getSharedPreferences("SHAREDPERENCES_NAME", 0).getString("sp_key_gcm_token", "androidErrorToken").equals("androidErrorToken")) {
                    return 2;
                } else if (getSharedPreferences("SHAREDPERENCES_NAME", 0).getString("sp_key_baidu_userid", "androidErrorToken").equals("androidErrorToken")) {
                    return 1;
                }
            }
        }
        // Reached when no branch returned, for example with a server code other than "sh" on a
        // device without push support.
        return 3;
    }

    /**
     * Maps the push type to the token sent with the login: 1 gives a fixed string, 2 the stored
     * gcm token, and 3 the stored user id and channel id joined by a slash, for example "u1/c1".
     * Any other type gives null. A missing preference puts the "androidErrorToken" default into
     * the token.
     */
    private String getLoginToken(int pushType) {
        String gcmToken = getSharedPreferences("SHAREDPERENCES_NAME", 0).getString("sp_key_gcm_token", "androidErrorToken");
        String baiduUserId = getSharedPreferences("SHAREDPERENCES_NAME", 0).getString("sp_key_baidu_userid", "androidErrorToken");
        String baiduChannelId = getSharedPreferences("SHAREDPERENCES_NAME", 0).getString("sp_key_baidu_channelid", "androidErrorToken");
        String token = null;
        switch (pushType) {
            case 1:
                token = "xgToken";
                break;
            case 2:
                token = gcmToken;
                break;
            case 3:
                token = baiduUserId + "/" + baiduChannelId;
                break;
        }
        return token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, XmLogUploadService.class));
        this.preferences = getSharedPreferences("SHAREDPERENCES_NAME", 0);
        String countrycode = this.preferences.getString("keyCountryPolitical", "");
        // CN is used only to pick the link config; the stored value stays empty and still blocks
        // the action buttons.
        if (TextUtils.isEmpty(countrycode)) countrycode = "CN";
        LogUtil.d("AAAAAAAAAA", "countrypolitial:" + countrycode + "....");
        this.linkConfig = CachedLinkConfig.getInstance(this, countrycode);
        this.networkChecker = new DeviceInfo(this);
        // The callback is registered before any login message can be queued.
        this.addMessageCallback(messageCallback);
        int layoutId = CloudConfig.isZhLocale(this) ? R.layout.activity_login_v2 : R.layout.activity_login_custom;
        setContentView(layoutId);
        accountDao = DaoManager.getAccountDao(this);
        this.initViews();
        // An existing session skips the screen; returning here also skips the subscriber and
        // receiver registration below.
        if (accountHolder.xmGetCurAccount() != null) {
            goToMain();
            return;
        }
        this.registerSubscriber((Object) this);
        // Accounts are loaded and auto login is tried only after a country has been stored, and
        // only when SERVER_MODE is not 2.
        if (!TextUtils.isEmpty(this.preferences.getString("keyCountryPolitical", ""))) {
            XmInitMsgService.useLocationInit = false;
            startService(new Intent(this, XmInitMsgService.class));
            if (CommonConstants.SERVER_MODE == 2) {
                LogUtil.info("TestService", "@LoginActivity==bindService==");
            } else {
                LogUtil.d("12345", "smartlogin");
                this.initAccounts();
            }
        }
        this.countryReceiver = new CountryChoiceReceiver();
        IntentFilter gotoChoiseCountryIntentFilter = new IntentFilter("GOTO_CHOISE_COUNTRY_ACTION");
        BuildUtils.registerLocalReceiver(this, countryReceiver, gotoChoiseCountryIntentFilter);
        LogUtil.d("qiehuanfuwuqi", "LoginActivity -> onCreate 2");
    }

    private void initAccounts() {
        // The list load is asynchronous and autoLoginCheck does not wait for it, because it
        // queries the DAO on its own.
        setupAccountAdapter();
        autoLoginCheck();
    }

    private void showRelocateDialog() {
        // A new dialog is built on every call; confirming it opens the country choice.
        this.relocateDialog = new MessageDialog(this);
        this.relocateDialog.setTitleText(R.string.dialog_title);
        this.relocateDialog.setMessageText(R.string.add_relocate_tip);
        this.relocateDialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
            @Override
            public void onConfirm() {
                openCountryChoice();
            }
        });
        this.relocateDialog.show();
    }

    private void openCountryChoice() {
        // Opens the country choice with isNeedToLocation set, under request code 2001.
        Intent intent = new Intent(this, ChoiseCountryCode.class);
        intent.putExtra("isNeedToLocation", true);
        startActivityForResult(intent, 2001);
    }

    private void onTapCounter() {
        // Shifts the five stamps left and appends the current uptime. If the oldest stamp is
        // within the last second, five taps came within one second and the panel toggles. For
        // example, taps at 0, 200, 400, 600 and 800 ms toggle because 0 ≥ 800 − 1000. The array is
        // then zeroed, so the next toggle needs five new taps.
        System.arraycopy(this.tapTimes, 1, this.tapTimes, 0, this.tapTimes.length - 1);
        this.tapTimes[this.tapTimes.length - 1] = SystemClock.uptimeMillis();
        if (this.tapTimes[0] >= SystemClock.uptimeMillis() - 1000) {
            if (localLoginLayout.getVisibility() == View.VISIBLE) {
                tapTimes = new long[5];
                hideLoginPanel();
            } else {
                tapTimes = new long[5];
                showLoginPanel();
            }
        }
    }

    /**
     * Continues the action behind each permission request; a denial for 1001 to 1005 shows the
     * relocate dialog. Granted paths set useLocationInit to true, unlike the button paths in
     * onClick, which set it false.
     */
    @Override
    public void onRequestResult(boolean granted, int requestCode) {
        switch (requestCode) {
            case 1001://手机暂时免登陆
                if (granted) {
                    XmInitMsgService.useLocationInit = true;
                    this.startService(new Intent(this, XmInitMsgService.class));
                    showLoadingDialog(cancelListener);
                    loginAfterDelay();
                } else {
                    handler.sendEmptyMessage(5);
                }
                break;
            case 1002://手机登陆
                if (granted) {
                    XmInitMsgService.useLocationInit = true;
                    // Login takes two steps: the first grant requests the Phone permission under
                    // code 1016.
                    requestPermission(this, PermissionHelper.PermissionType.Phone, 1016);
                } else {
                    handler.sendEmptyMessage(5);
                }
                break;
            case 1016:
                // Code 1016 starts the service and logs in whether or not the Phone permission was
                // granted.
                this.startService(new Intent(this, XmInitMsgService.class));
                checkAndLogin();
                break;
            case 1003://手机注册
                if (granted) {
                    XmInitMsgService.useLocationInit = true;
                    this.startService(new Intent(this, XmInitMsgService.class));
                    openRegister();
                } else {
                    handler.sendEmptyMessage(5);
                }
                break;
            case 1004://手机忘记密码
                if (granted) {
                    XmInitMsgService.useLocationInit = true;
                    this.startService(new Intent(this, XmInitMsgService.class));
                    openForgetPassword();
                } else {
                    handler.sendEmptyMessage(5);
                }
                break;
            case 1005://本地登陆
                if (granted) {
                    XmInitMsgService.useLocationInit = true;
                    // A granted local-login permission only starts the service.
                    this.startService(new Intent(this, XmInitMsgService.class));
                } else {
                    handler.sendEmptyMessage(5);
                }
                break;
            default:
                break;
        }
    }

    private void openForgetPassword() {
        Intent intent = new Intent(this, RegResetPswActivity.class);
        // Tag 1 and request 100; onActivityResult acts on request 100 only when the result is 101.
        intent.putExtra("tag", 1);
        this.startActivityForResult(intent, 100);
        playTransition();
    }

    private void openRegister() {
        Intent intent = new Intent(this, RegResetPswActivity.class);
        // Tag 2 and request 100, the same request code as the forget-password screen.
        intent.putExtra("tag", 2);
        this.startActivityForResult(intent, 100);
        playTransition();
    }

    /**
     * 账号异常处理
     */
    @Override
    public boolean handleAccountError(int errId, int errCode) {
        // Shows a message for codes 104, 102 and 1201 and returns true; any other code returns
        // false, so the callers go on to the network and retry checks.
        int messageId = 0;
        switch (errCode) {
            case 104://登录时密码不正确
                messageId = R.string.incorrect_password;
                break;
            case 102://账号不存在
                messageId = R.string.the_account_is_not_exist;
                break;
            case 1201:
                messageId = R.string.this_account_has_been_logged_on_another_device;
                break;
            default:
                return false;
        }
        ToastUtil.show(this, messageId);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Result 101 for request 100 carries the account and password in the intent; the fill is
        // posted so it runs after this callback returns.
        if (requestCode == 100 && 101 == resultCode) {//注册成功后填入账号并登录
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    fillFromIntent(data);
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills both fields the way fillAccount does, masked and with ignoreTextChange set, and
     * submits them 20 ms later when both are non-empty.
     */
    private void fillFromIntent(Intent data) {
        this.autoLogin = true;
        String showString = data.getStringExtra("INTENT_KEY_STRING");//显示账户

        accountText.setText(showString);
        passwordText.setInputType(129);
        this.showPasswordButton.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
        this.showPasswordButton.setVisibility(View.INVISIBLE);
        this.ignoreTextChange = false;
        String pswShow = data.getStringExtra("INTENT_KEY_REGISTER_SUC_PASSWORD");//显示账户密码
        passwordText.setText(pswShow);
        this.ignoreTextChange = true;

        if (!FileNameUtils.isEmpty(this.accountText.getText().toString().trim()) && !FileNameUtils.isEmpty(this.passwordText.getText().toString())) {
            showLoadingDialog(cancelListener);
            ActionTracker.track(ActionType.Login,
                    new KeyValue("username", accountText.getText().toString()),
                    new KeyValue("log", "#auto login begin!"));
            loginDelayed(this.accountText.getText().toString(), this.passwordText.getText().toString());
        }
    }

    /**
     * Updates the password of the cached row whose name equals username exactly, or inserts a new
     * row with the current account's user id. It loads the cache first when accounts is null,
     * gives up if it is still null, and then sets autoLogin to true.
     */
    private void saveAccount(int userId, String username, String password) {
        if (accountDao == null) {
            return;
        }
        if (this.accounts == null) {
            queryAccounts();
        }
        // A second check, because queryAccounts can leave accounts null.
        if (this.accounts == null) {
            return;
        }
        DbXmAccount target = null;
        for (DbXmAccount account : this.accounts) {
            if (account.getUserName().equals(username)) {
                target = account;
                break;
            }
        }
        if (target != null) {
            target.setUserName(username);
            target.setPassword(password);
            accountDao.updateAccount(target);
        } else {
            accountDao.insertAccount(new DbXmAccount(username, password, 1, accountHolder.xmGetCurAccount().getmUserId()));
        }
        this.autoLogin = true;
    }

    /**
     * 获取广播事件
     */
    private class CountryChoiceReceiver extends BroadcastReceiver {
        /**
         * Reacts only to the country-choice action it was registered for.
         */
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            LogUtil.d("AAAAAEEEEE", "onReceive GOTO_CHOISE_COUNTRY_ACTION");
            if (arg1.getAction().equals("GOTO_CHOISE_COUNTRY_ACTION")) {
                // Closes the loading dialog before message 5 opens the relocate dialog.
                dismissLoadingDialog(cancelListener);
                LoginActivity.this.handler.sendEmptyMessage(5);//跳转至选择国家码页面
            }
        }
    }

    /**
     * Unregisters the subscriber and the country receiver; a failing unregisterReceiver is caught
     * and printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterSubscriber(this);
        if (this.countryReceiver != null) {
            try {
                unregisterReceiver(this.countryReceiver);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Ties the player's life to the surface: each created surface starts a new player, and each
     * destroyed one stops it, releases it and clears mediaPlayer.
     */
    private class VideoSurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder arg0) {
            try {
                // Only IOException is caught; the other exceptions startVideo declares are
                // unchecked and propagate.
                startVideo();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            if (mediaPlayer != null)
                try {
                    // stop() is called only while playing, and release() is called in every case;
                    // an IllegalStateException from either is printed.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
        }
    }

    /**
     * Marks the current login chain as cancelled when the loading dialog's back press fires.
     */
    private class CancelDialogListener implements LoadingDialog.BackPressListener {
        @Override
        public void onBackPressed2(LoadingDialog loadingDialog) {
            canceled = true;
        }
    }

    /**
     * Returning to the screen never submits on its own, because only autoLoginCheck reads
     * autoLogin.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        this.autoLogin = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A new intent while a session exists goes on to the main screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (accountHolder.xmGetCurAccount() != null) {
            goToMain();
        }
    }

    /**
     * Sets loggedIn before switching so the back-key handler no longer exits the app, then
     * finishes this activity.
     */
    private void goToMain() {
        loggedIn = true;
        switchToActivity(V2MainActivity.class);
        finish();
    }
}
