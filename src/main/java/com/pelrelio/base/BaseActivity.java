/*
 * The base screen wires itself up in a fixed order. onCreate opens the preferences file and
 * registers the screen with the shared AppManager, and onPostCreate wires listeners and then loads
 * data once the subclass has built its views. onStart and onStop keep a process-wide count that
 * answers whether the app is in the foreground. Clicks, title, loading, animation and preference
 * calls arrive under many alias names and funnel into one implementation each. The loading dialog
 * is only touched on the UI thread. onDestroy marks the screen dead, drops its permission
 * listeners and pending messages, and unregisters it from AppManager.
 */
package com.pelrelio.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.Activatable;
import com.nordaren.utils.handler.MessageHandler;
import com.nordaren.utils.handler.WeakHandler;
import com.pelrelio.R;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.eventBus.EventBus;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.myutil.permission.permissiongen.PermissionGen;
import com.pelrelio.widget.HighLight.HighLight;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.LoadingDialog;
import com.pelrelio.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of all screens. Gives the SDK entry (under the several names the screens use), the
 * preferences file "SHAREDPERENCES_NAME", one loading dialog, click routing to the onViewClick
 * hooks, error handling, permissions, callback-keyed activity results and the enter/exit slides.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener, Activatable {

    /**
     * All five SDK fields point at the one shared instance; reassigning one in a subclass does not
     * change the others.
     */
    protected IXmSystem xmSystem = XmSystemImpl.getInstance();
    protected IXmSystem accountHolder = xmSystem;
    protected IXmSystem AccountHolder = xmSystem;
    protected IXmSystem pelrelioSystem = xmSystem;
    protected IXmSystem xmAccountManager = xmSystem;
    /**
     * The AppManager is the process-wide controller; every screen adds itself in onCreate and
     * removes itself in onDestroy.
     */
    protected PelrelioApplication resetManager = PelrelioApplication.getInstance();
    protected AppManager appManager = AppManager.getController();

    /**
     * This is a main-looper handler, and uiHandler and mainHandler are the same object.
     * showLoading posts its auto-hide timeout to it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Handler uiHandler = handler;
    protected Handler mainHandler = handler;
    /**
     * Messages sent here go to messageCallbacks. Its pending messages are dropped in onDestroy, so
     * nothing is delivered to a dead screen.
     */
    protected Handler baseHandler = new BaseHandler(this);
    /**
     * The work thread is shared by every BaseActivity. It is created on first use while this field
     * initializer runs, which is during construction and before onCreate.
     */
    protected Handler workHandler = new Handler(getWorkLooper());

    /**
     * All four preference fields are set in onCreate to the same object and stay null until then.
     */
    protected SharedPreferences sp;
    protected SharedPreferences sharedPrefs;
    protected SharedPreferences preferences;
    protected SharedPreferences prefs;

    protected BaseActivity activity = this;
    protected BaseActivity context = this;
    protected BaseActivity contextRef = this;
    /**
     * This is set first thing in onDestroy. isActive returns its negation, and showLoading refuses
     * to show once it is true.
     */
    protected boolean destroyed = false;

    /**
     * The counter is static and shared across all screens: +1 in onStart and -1 in onStop. When
     * screen A opens screen B, B starts (2) before A stops (1), so the count stays positive
     * through the switch.
     */
    private static int startedCount = 0;
    private static HandlerThread workThread;

    /**
     * Created on the first showLoading and then reused; it is only read or changed inside
     * runOnUiThread blocks.
     */
    private LoadingDialog loadingDialog;
    /**
     * The pending auto-hide from the latest showLoading; it is replaced or cleared on each call.
     */
    private Runnable loadingTimeout;
    /**
     * Back listeners of the loading dialog. They are added and removed under this screen's lock
     * and iterated over a copy.
     */
    private final List<LoadingDialog.BackPressListener> loadingBackListeners = new ArrayList<>();
    /**
     * hideError consults nothing else first: handleError asks this handler before the common error
     * handling.
     */
    private ErrorHandler errorHandler;
    private HighLight highLight;
    /**
     * The callbacks are asked in the order they were added; the first that returns true consumes
     * the message.
     */
    private final List<MessageHandler.MessageCallback> messageCallbacks = new ArrayList<>();
    /**
     * Kept in step with PermissionGen's listener list, so onDestroy can take each one out again.
     */
    private final List<PermissionCallback> permissionCallbacks = new ArrayList<>();
    private final List<BaseFragment> keyFragments = new ArrayList<>();
    /**
     * Keyed by request code, so one callback per code: registering a second callback with the same
     * code replaces the first. An entry is removed when its result arrives.
     */
    private final SparseArray<ActivityResultCallback> resultCallbacks = new SparseArray<>();

    /**
     * Result of an activity started with startActivityForResult(Intent, int, callback). Callers
     * implement it under either name.
     */
    public interface ActivityResultCallback {
        /**
         * By default onResult forwards to onActivityResult, so a caller may implement either one.
         * A caller that overrides onResult without delegating never reaches its onActivityResult.
         */
        default void onResult(int requestCode, int resultCode, Intent data) {
            onActivityResult(requestCode, resultCode, data);
        }

        default void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }

    /**
     * Keeps the live screens so the app can be closed as a whole.
     */
    public static class AppManager {
        /**
         * An eager singleton shared by all screens.
         */
        private static final AppManager controller = new AppManager();
        /**
         * Every access goes through a synchronized method on this controller, so adds and removes
         * from different screens do not interleave.
         */
        private final List<Activity> activities = new ArrayList<>();

        public static AppManager getController() {
            return controller;
        }

        /** Drops screens already finishing (left from an earlier exit). */
        public synchronized void init() {
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is scanned.
            Iterator<Activity> it = activities.iterator();
            while (it.hasNext()) {
                if (it.next().isFinishing()) {
                    it.remove();
                }
            }
        }

        /**
         * No duplicate check: each screen's onCreate adds it once, and onDestroy removes it.
         */
        synchronized void add(Activity activity) {
            activities.add(activity);
        }

        synchronized void remove(Activity activity) {
            activities.remove(activity);
        }

        /** Finishes every screen. */
        public synchronized void exit() {
            // The loop runs over a copy, so a remove that reaches the list during the loop cannot
            // disturb the iteration.
            for (Activity activity : new ArrayList<>(activities)) {
                activity.finish();
            }
            // The list is cleared at once, so a second exit does not finish the same screens
            // again; their later onDestroy remove finds nothing.
            activities.clear();
        }

        public void exitApp() {
            exit();
        }

        /**
         * The value comes from the application object; the controller keeps none of it itself.
         */
        public int getCallCameraId() {
            return PelrelioApplication.getInstance().getCallCameraId();
        }
    }

    /**
     * Main-thread handler whose messages go to the callbacks added by addMessageCallback.
     */
    private static class BaseHandler extends WeakHandler<BaseActivity> {
        /**
         * The activity is held weakly, and messages run on the main looper.
         */
        BaseHandler(BaseActivity activity) {
            super(activity, Looper.getMainLooper());
        }

        /**
         * Callbacks are iterated over a copy, so a callback may add another without breaking the
         * loop.
         */
        @Override
        public void onMessage(BaseActivity activity, Message msg) {
            for (MessageHandler.MessageCallback callback : new ArrayList<>(activity.messageCallbacks)) {
                if (callback.onMessage(activity, msg)) {
                    break;
                }
            }
        }
    }

    /**
     * This is synchronized and static, so two screens constructed at the same time still share one
     * thread.
     */
    private static synchronized Looper getWorkLooper() {
        if (workThread == null) {
            workThread = new HandlerThread("BaseActivity-work");
            workThread.start();
        }
        // getLooper waits until the new thread has prepared its looper, so the handler never gets
        // a null looper.
        return workThread.getLooper();
    }

    /**
     * The answer is process-wide: true while any screen is between onStart and onStop, not just
     * this one.
     */
    public static boolean isAppInForeground() {
        return startedCount > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same file prefFile opens, so values written through the helpers are visible
        // through sp.
        sp = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE);
        sharedPrefs = sp;
        preferences = sp;
        prefs = sp;
        // Registering lets AppManager.exit finish this screen along with the rest.
        appManager.add(this);
    }

    /**
     * Runs once the subclass's onCreate has built the views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // super runs first and the subclass's onCreate has already set the content, so the hooks
        // see the views. Listeners are wired before onLoadData, so events raised while loading
        // have handlers.
        super.onPostCreate(savedInstanceState);
        setupListeners();
        onLoadData();
    }

    /** Wires the common back button to onClick unless the screen gave it a listener. */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // onContentChanged runs after every setContentView, so the bar's back button is checked
        // again for each new layout.
        View back = findViewById(R.id.btn_bar_back);
        // A listener the screen set itself is kept and not overwritten.
        if (back != null && !back.hasOnClickListeners()) {
            back.setOnClickListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startedCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        startedCount--;
    }

    @Override
    protected void onDestroy() {
        // This is set before anything else, so a showLoading posted during teardown returns early.
        destroyed = true;
        // Already on the UI thread here, so runOnUiThread dismisses the dialog immediately rather
        // than later.
        hideLoading();
        // Each callback is taken out of PermissionGen so that it no longer holds callbacks of a
        // destroyed screen.
        for (PermissionCallback callback : permissionCallbacks) {
            PermissionGen.removeListener(callback);
        }
        permissionCallbacks.clear();
        // A null token removes every pending message and callback of baseHandler. It does not
        // touch the main handler that holds the loading timeout.
        baseHandler.removeCallbacksAndMessages(null);
        appManager.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean isActive() {
        // This turns false as soon as onDestroy starts, before super.onDestroy runs.
        return !destroyed;
    }

    public boolean isInBackground() {
        // The answer is based on the shared counter, so it is false while any screen of the app is
        // visible.
        return !isAppInForeground();
    }

    // ---------------------------------------------------------------- hooks

    protected void setupListeners() { setListeners(); }
    /**
     * The listener hooks chain setupListeners, then setListeners, then initListeners. Overriding
     * an upper level without calling super skips the levels below it.
     */
    protected void setListeners() { initListeners(); }
    protected void initListeners() { }
    /**
     * onPostCreate calls this once, after the listener hooks.
     */
    protected void onLoadData() { }
    /**
     * BaseActivity itself never calls initData, initWindow or onInitFinished.
     */
    protected void initData() { }
    /**
     * When called, this keeps the display on while this window is shown.
     */
    protected void initWindow() { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    protected void onInitFinished() { }

    /** Back was pressed on the loading dialog. */
    protected void onBackKeyPressed() { }

    /** SDK callbacks (worker threads) also go back; the fragment host only allows that on the UI thread. */
    @Override
    public void onBackPressed() {
        // On the main thread, the fragment host handles back directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.onBackPressed();
            return;
        }
        // From another thread, back is posted to the UI thread and this call returns at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches FragmentActivity's version, not this override,
                // so it does not loop back into the thread check.
                BaseActivity.super.onBackPressed();
            }
        });
    }

    // ---------------------------------------------------------------- clicks

    @Override
    public void onClick(View v) { onViewClicked(v.getId()); }
    /**
     * A click passes through five hooks in turn, and a subclass may override any of them. The last
     * hook, onButtonClick, does nothing by default, so the bar back button wired in
     * onContentChanged only acts if a screen handles its id.
     */
    protected void onViewClicked(int id) { onViewClick(id); }
    protected void onViewClick(int id) { handleButtonClick(id); }
    protected void handleButtonClick(int id) { handleBarClick(id); }
    protected void handleBarClick(int id) { onButtonClick(id); }
    protected void onButtonClick(int id) { }

    /** Finds the view and routes its clicks to onClick. */
    public View findClickableView(int id) {
        // Null when the id is not in the current layout; in that case no listener is set and null
        // is returned.
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(this);
        }
        return view;
    }

    /**
     * Every alias here, findView included, also makes the view send its clicks to onClick.
     */
    public View findView(int id) { return findClickableView(id); }
    public View bindClick(int id) { return findClickableView(id); }
    public View bindClickView(int id) { return findClickableView(id); }
    public View findViewWithClick(int id) { return findClickableView(id); }
    public View findClickView(int id) { return findClickableView(id); }
    public void bindClickListener(int id) { findClickableView(id); }
    public void registerClick(int id) { findClickableView(id); }
    public void setClickListener(int id) { findClickableView(id); }
    public void setBackButton(int id) { findClickableView(id); }
    public void bindBackButton(int id) { findClickableView(id); }

    // ---------------------------------------------------------------- title bar

    public void setBarTitle(String title) {
        // This assumes the view with tv_bar_title is a TextView; the title is only set when the
        // layout has one.
        TextView titleView = (TextView) findViewById(R.id.tv_bar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * getString throws Resources.NotFoundException for an unknown resource id.
     */
    public void setBarTitle(int titleRes) { setBarTitle(getString(titleRes)); }
    protected void setTitleResource(int titleRes) { setBarTitle(titleRes); }
    public void setTitleRes(int titleRes) { setBarTitle(titleRes); }
    public void setBarTitleRes(int titleRes) { setBarTitle(titleRes); }
    public void setCommonTitle(int titleRes) { setBarTitle(titleRes); }
    public void initTitleBar(int titleRes) { setBarTitle(titleRes); }
    public void setTitleText(int titleRes) { setBarTitle(titleRes); }
    public void setTitleText(String title) { setBarTitle(title); }
    public void setBarTitleText(String title) { setBarTitle(title); }
    public void setSelectionTitle(String title) { setBarTitle(title); }

    public void setTitleBarVisible(boolean visible) {
        // Hides the title's direct parent, so the whole bar that contains the title disappears.
        View titleView = findViewById(R.id.tv_bar_title);
        if (titleView != null) {
            ((View) titleView.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // ---------------------------------------------------------------- window

    public void setStatusBarVisible(boolean visible) {
        // Visibility is toggled only through FLAG_FULLSCREEN on this window.
        if (visible) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Portrait shows the status bar, landscape plays full screen. */
    public void setPortraitLayout(boolean portrait) { setStatusBarVisible(portrait); }

    public void setOrientationLocked(boolean locked) {
        // LOCKED holds whatever orientation is current, and UNSPECIFIED lets the system choose
        // again.
        setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** There is no swipe-back gesture on these screens. */
    public void setSwipeEnabled(boolean enabled) { }

    public void hideSoftInput(EditText editText) {
        // The window token of editText decides which window the keyboard is hidden from.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void hideSoftInput() {
        // getCurrentFocus is null when nothing has focus, and then there is no keyboard to hide.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // ---------------------------------------------------------------- contexts

    public BaseActivity getActivityContext() { return this; }
    public BaseActivity getContext() { return this; }
    public BaseActivity getViewContext() { return this; }
    public BaseActivity getHostContext() { return this; }
    public BaseActivity getContextRef() { return this; }
    /**
     * This returns the application context, which outlives the screen.
     */
    public Context getAppContext() { return getApplicationContext(); }

    // ---------------------------------------------------------------- preferences

    private SharedPreferences prefFile() {
        // The file is looked up on each call; Android returns the same SharedPreferences instance
        // for a name within a process.
        return getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE);
    }

    public String getSpString(String key, String defValue) { return prefFile().getString(key, defValue); }
    public String getPrefString(String key, String defValue) { return getSpString(key, defValue); }
    public String getPref(String key, String defValue) { return getSpString(key, defValue); }
    /**
     * commit writes to disk synchronously and blocks the calling thread until the write is done.
     */
    public void putSpString(String key, String value) { prefFile().edit().putString(key, value).commit(); }
    public void saveString(String key, String value) { putSpString(key, value); }
    public void savePref(String key, String value) { putSpString(key, value); }
    public boolean getSpBoolean(String key, boolean defValue) { return prefFile().getBoolean(key, defValue); }
    public boolean getBooleanPref(String key, boolean defValue) { return getSpBoolean(key, defValue); }
    public void putSpBoolean(String key, boolean value) { prefFile().edit().putBoolean(key, value).commit(); }
    public void putBooleanPref(String key, boolean value) { putSpBoolean(key, value); }
    /**
     * Removes the key from the file with a synchronous commit.
     */
    public void removeSp(String key) { prefFile().edit().remove(key).commit(); }

    // ---------------------------------------------------------------- navigation and slides

    public void switchToActivity(Class<?> cls) { startActivity(new Intent(this, cls)); }
    /**
     * These only start the screen; the slide is a separate call to playEnterAnimation afterwards.
     */
    public void showActivity(Class<?> cls) { switchToActivity(cls); }
    public void openActivity(Class<?> cls) { switchToActivity(cls); }

    /** Shows the login screen and closes this one (callers log out first). */
    public void backToLogin() {
        // by name: the login screen imports the main screen, which builds on this class
        startActivity(new Intent().setClassName(this, "com.pelrelio.activity.login.LoginActivity"));
        // The login screen is started before finish, so its launch is queued before this screen
        // closes.
        finish();
    }

    /** Starts a screen whose result goes to callback instead of onActivityResult. */
    public void startActivityForResult(Intent intent, int requestCode, ActivityResultCallback callback) {
        // The callback is stored before the start, so a result for this code finds it when it
        // arrives.
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so FragmentActivity can route results meant for its fragments.
        super.onActivityResult(requestCode, resultCode, data);
        // Codes without a registered callback reach only the subclass's own override.
        ActivityResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            // The entry is removed before the call, so a callback that registers the same code
            // again for a new request keeps its new entry.
            resultCallbacks.remove(requestCode);
            callback.onResult(requestCode, resultCode, data);
        }
    }

    /** Slide for opening a screen: the new one comes in from the right. */
    public void playEnterAnimation() { overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left); }
    /**
     * overridePendingTransition only takes effect right after startActivity or finish, so these
     * must be called straight after one of them.
     */
    public void applyTransition() { playEnterAnimation(); }
    public void playTransition() { playEnterAnimation(); }
    public void startAnim() { playEnterAnimation(); }
    public void slideInAnimation() { playEnterAnimation(); }
    public void animateTransition() { playEnterAnimation(); }
    public void animateForward() { playEnterAnimation(); }
    public void enterAnimation() { playEnterAnimation(); }
    public void enterTransition() { playEnterAnimation(); }
    public void playOpenAnim() { playEnterAnimation(); }
    public void playSwitchAnimation() { playEnterAnimation(); }
    public void playForwardAnim() { playEnterAnimation(); }
    public void playEnterTransition() { playEnterAnimation(); }
    public void playStartAnimation() { playEnterAnimation(); }
    /**
     * onPurchaseStarted, onExternalActivityStarted and onWifiSettingsOpened also only play the
     * enter slide.
     */
    public void onPurchaseStarted() { playEnterAnimation(); }
    public void applyEnterTransition() { playEnterAnimation(); }
    public void onExternalActivityStarted() { playEnterAnimation(); }
    public void onWifiSettingsOpened() { playEnterAnimation(); }

    /** Slide for closing a screen: the previous one comes back from the left. */
    public void playExitAnimation() { overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); }
    /**
     * The exit slide uses the framework's own slide animations, not app resources.
     */
    public void finishAnim() { playExitAnimation(); }
    public void onFinishTransition() { playExitAnimation(); }
    public void exitAnimation() { playExitAnimation(); }
    public void exitTransition() { playExitAnimation(); }
    public void finishTransition() { playExitAnimation(); }
    public void playExitTransition() { playExitAnimation(); }
    public void applyFinishTransition() { playExitAnimation(); }
    public void animateBackTransition() { playExitAnimation(); }
    public void animateBackward() { playExitAnimation(); }
    public void playCloseAnim() { playExitAnimation(); }
    public void playExitAnim() { playExitAnimation(); }
    public void playBackAnim() { playExitAnimation(); }
    /**
     * clearWebState, afterFinish, cleanupAfterDelete and releaseResources only play the exit slide
     * and do nothing else.
     */
    public void clearWebState() { playExitAnimation(); }
    public void afterFinish() { playExitAnimation(); }
    public void cleanupAfterDelete() { playExitAnimation(); }
    public void releaseResources() { playExitAnimation(); }

    // ---------------------------------------------------------------- loading dialog

    /** Shows the one loading dialog; back on it goes to the back listeners and onBackKeyPressed. */
    public void showLoading(final int messageRes, final boolean cancelable, final int timeoutMs) {
        // runOnUiThread makes this callable from SDK threads; on the UI thread it runs
        // immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown on a screen that is going away, which avoids showing a dialog
                // on a dead window.
                if (destroyed || isFinishing()) {
                    return;
                }
                // One dialog per screen, created on first use; later calls update it.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(BaseActivity.this, R.style.PwDialog);
                    loadingDialog.setBackListener(new LoadingDialog.BackPressListener() {
                        @Override
                        public void onBackPressed2(LoadingDialog dialog) {
                            // Listeners are iterated over a copy, so one may remove itself while
                            // being notified.
                            for (LoadingDialog.BackPressListener listener : new ArrayList<>(loadingBackListeners)) {
                                listener.onBackPressed2(dialog);
                            }
                            // onBackKeyPressed runs after every back listener has been notified.
                            onBackKeyPressed();
                        }
                    });
                }
                // A dialog that is already showing just changes its text and cancelable flag.
                loadingDialog.setMessage(messageRes);
                loadingDialog.setCancelable(cancelable);
                // The dialog is not shown a second time while it is already up.
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                // The previous timeout is always cancelled. Example: show with 5000 ms, then at
                // 3000 ms show again with 10000 ms; the first hide never runs, and the dialog
                // closes at 13000 ms.
                if (loadingTimeout != null) {
                    handler.removeCallbacks(loadingTimeout);
                    loadingTimeout = null;
                }
                // A timeout of zero or less means the dialog stays until hideLoading.
                if (timeoutMs > 0) {
                    loadingTimeout = new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    };
                    // The timeout runs on the main handler and simply calls hideLoading.
                    handler.postDelayed(loadingTimeout, timeoutMs);
                }
            }
        });
    }

    /**
     * The default is the obtaining text, not cancelable, with no timeout.
     */
    public void showLoading() { showLoading(R.string.obtaining, false, 0); }
    public void showLoadingDialog() { showLoading(); }
    public void showLoadingState() { showLoading(); }
    public void showCancelableLoadingDialog() { showLoading(R.string.obtaining, true, 0); }

    /**
     * The listener stays registered until removeDismiss; adding the same listener again is
     * ignored.
     */
    public void showLoadingDialog(LoadingDialog.BackPressListener listener) {
        addDismiss(listener);
        showLoading();
    }

    public void hideLoading() {
        // Posted to the UI thread like showLoading, so a show followed by a hide from another
        // thread runs in that order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dismiss is only called while the dialog is actually showing.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    public void dismissLoading() { hideLoading(); }
    public void dismissLoadingDialog() { hideLoading(); }
    public void closeLoadingDialog() { hideLoading(); }
    public void hideLoadingState() { hideLoading(); }
    public void deviceLoadingDone() { hideLoading(); }

    /**
     * The listener is removed before the hide, so the dismissal itself no longer notifies it.
     */
    public void dismissLoadingDialog(LoadingDialog.BackPressListener listener) {
        removeDismiss(listener);
        hideLoading();
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public synchronized void addDismiss(LoadingDialog.BackPressListener listener) {
        if (listener != null && !loadingBackListeners.contains(listener)) {
            loadingBackListeners.add(listener);
        }
    }

    public synchronized void removeDismiss(LoadingDialog.BackPressListener listener) {
        loadingBackListeners.remove(listener);
    }

    public void setOnLoadingBackListener(LoadingDialog.BackPressListener listener) { addDismiss(listener); }

    // ---------------------------------------------------------------- errors and messages

    public void setErrorHandler(ErrorHandler handler) {
        // A later call replaces the earlier handler; passing null goes straight to the common
        // handling.
        errorHandler = handler;
    }

    public void registerErrorHandler(ErrorHandler handler) { setErrorHandler(handler); }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Offers the error to the registered handler (when it is not this screen), then to the
     * common handling. True when someone showed it.
     */
    public boolean handleError(int errId, int errCode) {
        // The handler is skipped when it is this screen, because this class's onError calls
        // handleError again and would recurse without end.
        if (errorHandler != null && errorHandler != this && errorHandler.onError(errId, errCode)) {
            return true;
        }
        return handleCommonError(errId, errCode);
    }

    public boolean handleXmError(int errId, int errCode) { return handleError(errId, errCode); }
    public boolean onError(int errId, int errCode) { return handleError(errId, errCode); }

    /** Errors every screen treats the same: no permission, device offline, logged in elsewhere. */
    public boolean handleCommonError(int errId, int errCode) {
        int messageId;
        // Only errCode matters here; errId is ignored. Example: errCode 1201 shows the
        // logged-on-another-device text and returns true, while any unlisted code returns false.
        switch (errCode) {
            case 40002:
                messageId = R.string.you_do_not_have_this_permission;
                break;
            case XmErrInfo.ERR_NO_DEVICE_OFFLINE:
                messageId = R.string.equipment_offline;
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

    /** Shows the error, the generic failure text when nobody handles it. */
    public void showError(int errId, int errCode) {
        // When neither the handler nor the common cases take the code, the generic operate_err
        // text is shown.
        if (!handleError(errId, errCode)) {
            ToastUtil.show(this, R.string.operate_err);
        }
    }

    public void showErrorTip(int errId, int errCode) { showError(errId, errCode); }
    public void showErrInfo(int errId, int errCode) { showError(errId, errCode); }

    public void showMessage(String message) {
        ToastUtil.show(this, message);
    }

    public MessageDialog createDialog(int titleRes, int messageRes, String confirmText, String cancelText,
                                      ConfirmListener confirmListener, CancelCallback cancelCallback) {
        // createDialog never calls show, and neither does any alias below, showDialog and
        // showConfirmDialog included; the caller must show the dialog.
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(titleRes);
        dialog.setMessageText(messageRes);
        dialog.setConfirmButton(confirmText, confirmListener);
        dialog.setCancelButton(cancelText, cancelCallback);
        return dialog;
    }

    public MessageDialog createMessageDialog(int titleRes, int messageRes, String confirmText, String cancelText,
                                             ConfirmListener confirmListener, CancelCallback cancelCallback) {
        return createDialog(titleRes, messageRes, confirmText, cancelText, confirmListener, cancelCallback);
    }

    public MessageDialog createConfirmDialog(int titleRes, int messageRes, String confirmText, String cancelText,
                                             ConfirmListener confirmListener, CancelCallback cancelCallback) {
        return createDialog(titleRes, messageRes, confirmText, cancelText, confirmListener, cancelCallback);
    }

    public MessageDialog buildDialog(int titleRes, int messageRes, String confirmText, String cancelText,
                                     ConfirmListener confirmListener, CancelCallback cancelCallback) {
        return createDialog(titleRes, messageRes, confirmText, cancelText, confirmListener, cancelCallback);
    }

    public MessageDialog showDialog(int titleRes, int messageRes, String confirmText, String cancelText,
                                    ConfirmListener confirmListener, CancelCallback cancelCallback) {
        return createDialog(titleRes, messageRes, confirmText, cancelText, confirmListener, cancelCallback);
    }

    public MessageDialog showConfirmDialog(int titleRes, int messageRes, String confirmText, String cancelText,
                                           ConfirmListener confirmListener, CancelCallback cancelCallback) {
        return createDialog(titleRes, messageRes, confirmText, cancelText, confirmListener, cancelCallback);
    }

    /** The guide overlay of this screen, reused. */
    public HighLight getHighLight() {
        // Built once through createHighLight, which subclasses may override, and then reused for
        // this screen.
        if (highLight == null) {
            highLight = createHighLight();
        }
        return highLight;
    }

    public HighLight createHighLight() {
        return new HighLight(this);
    }

    // ---------------------------------------------------------------- messages, subscribers, keys

    public void addMessageCallback(MessageHandler.MessageCallback callback) {
        // Duplicates are allowed, and this class has no method that removes a callback.
        messageCallbacks.add(callback);
    }

    public void registerSubscriber(Object subscriber) {
        // This passes straight through to the default EventBus; unregistering is the caller's
        // task.
        EventBus.getDefault().register(subscriber);
    }

    public void unregisterSubscriber(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    /** Fragments that get key events through onKeyEvent first. */
    public void registerFragment(BaseFragment fragment) {
        // No duplicate check; fragments are asked in the order they were registered.
        keyFragments.add(fragment);
    }

    public void unregisterFragment(BaseFragment fragment) {
        keyFragments.remove(fragment);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both down and up events go to the fragments, over a copy of the list. The first fragment
        // that returns true consumes the event before the view hierarchy sees it.
        for (BaseFragment fragment : new ArrayList<>(keyFragments)) {
            if (fragment.onKeyEvent(event.getAction(), event.getKeyCode())) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // ---------------------------------------------------------------- permissions

    /**
     * Asks for the permission group; a requester that is a PermissionCallback gets the answer.
     */
    public void requestPermission(Object requester, PermissionHelper.PermissionType type, int requestCode) {
        // A requester that is not a PermissionCallback gets no answer through this path.
        if (requester instanceof PermissionCallback) {
            addPermissionCallback((PermissionCallback) requester);
        }
        // A new PermissionHelper is made for each request, with this screen, the group and the
        // code.
        new PermissionHelper().onPermissionResult(this, type, requestCode);
    }

    public void requestPermissionWithCode(Object requester, PermissionHelper.PermissionType type, int requestCode) { requestPermission(requester, type, requestCode); }
    public void setPermissionCallback(PermissionCallback callback) { addPermissionCallback(callback); }

    public void addPermissionCallback(PermissionCallback callback) {
        // The contains check keeps each callback registered with PermissionGen only once.
        if (!permissionCallbacks.contains(callback)) {
            permissionCallbacks.add(callback);
            PermissionGen.addListener(callback);
        }
    }

    public void removePermissionCallback(PermissionCallback callback) {
        // The callback is removed from this screen's list and from PermissionGen together, so the
        // two stay in step.
        permissionCallbacks.remove(callback);
        PermissionGen.removeListener(callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // After the framework's own handling, PermissionGen passes the answer on to its registered
        // listeners.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionGen.requestPermissions(this, requestCode, permissions, grantResults);
    }
}
