/*
 * Runs account operations on background tasks through TaskExecutor. These cover the existence
 * check, requesting and checking a verify code, registration, and the two password resets. Each
 * task calls one native sysApi method and reports through the caller's listener. Every operation
 * has its own TaskFuture field: a call made while that future is not done reports an error with
 * code 500001 at once and returns false, and otherwise it schedules the task and returns true.
 * Verify-code requests also add a per-username entry to codeLimits, which an inner repeating timer
 * counts down once a second and which blocks a new request for that username until it reaches
 * zero. Native failures take their error from xmSystem.xmGetErrInfo(), and listeners are called on
 * the task thread.
 */
package com.nordaren.core.sys;

import android.support.annotation.NonNull;

import com.nordaren.core.config.AppConfig;
import com.nordaren.core.util.StringUtil;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmAccountManager;
import com.nordaren.core.sysInterface.OnCheckVerifyCodeListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmVerifyCodeTimeLimitListener;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.task.TaskExecutor;
import com.nordaren.utils.timer.RepeatTimer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccountManager extends SysBase implements
        IXmAccountManager {
    /**
     * Receives each active username's remaining seconds on every tick; while it is null, ticks
     * still count down but nothing is reported.
     */
    private OnXmVerifyCodeTimeLimitListener timeLimitListener;
    /**
     * Like the other TaskFuture fields, holds the pending task so a second call can be refused
     * while it runs; the task sets it back to null when it finishes.
     */
    private TaskExecutor.TaskFuture resetOldPswTask = null;
    private TaskExecutor.TaskFuture resetVerifyCodeTask = null;

    /**
     * Keyed by the raw username given to xmGetVerifycode, not the normalized one. Both the request
     * path and the timer thread read and change it, always inside synchronized (codeLimits).
     */
    private HashMap<String, CodeLimitEntry> codeLimits = new HashMap<>();

    /**
     * Package-private, so only code in com.nordaren.core.sys can create an instance.
     */
    AccountManager() {
    }

    @Override
    public void setOnVerifyCodeTimeLimitListener(
            @NonNull OnXmVerifyCodeTimeLimitListener e) {
        this.timeLimitListener = e;
    }

    /**
     * Created on the first verify-code request and then shared by all usernames; it stops itself
     * once codeLimits is empty.
     */
    private CountdownTimer countdownTimer = null;
    private TaskExecutor.TaskFuture verifyCodeTask = null;
    private TaskExecutor.TaskFuture checkCodeTask = null;
    private TaskExecutor.TaskFuture checkAccountTask = null;
    private TaskExecutor.TaskFuture registerTask = null;

    /**
     * Countdown state for one username. Entries start inactive with 90 remaining and become active
     * only after the native request succeeds, so the timer skips them while that request is still
     * in flight.
     */
    private class CodeLimitEntry {
        public boolean active;
        public Integer remaining;

        CodeLimitEntry(int remaining, boolean active) {
            this.remaining = remaining;
            this.active = active;
        }

        synchronized void setActive(boolean active) {
            this.active = active;
        }
    }

    @Override
    public boolean xmCheckAccountExist(@NonNull final String username,
                                       @NonNull final OnXmListener<Boolean> callback) {
        // If the previous check has not finished, the error with codes 119/500001 reaches the
        // callback synchronously on the caller's thread and no task is started.
        if (this.checkAccountTask != null && (!this.checkAccountTask.isDone())) {
            callback.onErr(new XmErrInfo(
                    119L,
                    500001L,
                    "task already running"));
            return false;
        }
        checkAccountTask = TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmCheckAccountExist thread");
                // A null result means the native call failed; otherwise the Boolean says whether
                // the account is already registered.
                Boolean isReged = sysApi.native_xmCheckAccountExist(StringUtil.normalize(username));
                if (isReged == null) {
                    callback.onErr(xmSystem.xmGetErrInfo());
                } else {
                    callback.onSuc(isReged == true);
                }

                logger.log("xmCheckAccountExist typeid: " + AppConfig.appType + " username: " + StringUtil.normalize(username));

                // Clearing the field lets the next call pass the guard without consulting
                // isDone().
                checkAccountTask = null;
            }
        });

        return true;
    }

    @Override
    public boolean xmCheckVerifyCode(@NonNull final String username,
                                     @NonNull final String code,
                                     @NonNull final OnCheckVerifyCodeListener listener) {
        // Same single-task guard as the other operations, here with code 118.
        if (this.checkCodeTask != null && (!this.checkCodeTask.isDone())) {
            listener.onErr(new XmErrInfo(
                    118L,
                    500001L,
                    "task already running"));
            return false;
        }

        checkCodeTask = TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmCheckVerifyCode thread");
                // A null result means failure; 0 means the code matched, 1 means no code exists
                // for the user, and 2 means the code is wrong. Any other value calls no listener
                // method.
                Integer result = sysApi.native_xmCheckVerifyCode(StringUtil.normalize(username), code);
                if (result == null) {
                    listener.onErr(xmSystem.xmGetErrInfo());
                } else if (result == 0) {
                    listener.onSuc();
                } else if (result == 1) {
                    listener.onCodeNotExist();
                } else if (result == 2) {
                    listener.onCodeNotCorrect();
                }

                logger.log("xmCheckVerifyCode typeid: " + AppConfig.appType + " username: " + StringUtil.normalize(username));

                checkCodeTask = null;
            }
        });

        return true;
    }

    // Counts down the per-account verify code limits once a second and stops when none are left.
    private class CountdownTimer extends RepeatTimer {
        private CountdownTimer() {
            super(false);
        }

        /**
         * Each tick takes one second off every active entry, drops entries that reach zero or
         * below, and reports the new value. For example, an entry at 1 becomes 0, is removed, and
         * the listener receives 0 for that username. The timer stops once the map is empty.
         * xmGetVerifycode also calls this method directly to get an immediate first tick.
         */
        @Override
        public void onTimer() {
            boolean alldone = false;

            synchronized (codeLimits) {
                // Walking with an explicit Iterator lets expired entries be removed during the
                // walk without a ConcurrentModificationException.
                Iterator<Map.Entry<String, CodeLimitEntry>> ite = codeLimits.entrySet().iterator();
                while (ite.hasNext()) {
                    String key = ite.next().getKey();
                    CodeLimitEntry entry = codeLimits.get(key);
                    if (!entry.active) {
                        continue;
                    }

                    Integer last = entry.remaining;
                    // The entry is removed from the map, but the local reference stays valid, so
                    // the listener below still gets the final value of 0 or less.
                    if (--entry.remaining <= 0) {
                        ite.remove();
                    }

                    if (timeLimitListener != null) {
                        timeLimitListener.onTimeChange(key, entry.remaining);
                    }
                }
            }

            if (codeLimits.size() == 0) {
                alldone = true;
            }

            if (alldone) {
                this.stop();
            }
        }
    }

    /**
     * Checks run in order: a running request gives 117/500001, then an unexpired entry for this
     * username gives 117/500006. An inactive entry with 90 is inserted before the task starts, so
     * a second call for the same username during the native request is refused as limited. On
     * success the immediate tick brings it to 89, and 89 further one-second ticks bring it to 0
     * and remove it.
     */
    @Override
    public boolean xmGetVerifycode(@NonNull final String username,
                                   @NonNull final OnXmSimpleListener listener) {
        final XmErrInfo errInfo;

        if (this.verifyCodeTask != null && (!this.verifyCodeTask.isDone())) {
            errInfo = new XmErrInfo(
                    117L,
                    500001L,
                    "task already running");
        } else {
            final boolean limited;
            synchronized (codeLimits) {
                CodeLimitEntry entry = codeLimits.get(username);
                // Limited only while an entry exists and its count is above zero; an entry already
                // removed by the timer allows a new request.
                limited = entry != null && entry.remaining > 0;
            }
            if (limited) {
                errInfo = new XmErrInfo(
                        117L,
                        500006L,
                        "get verifycode limit in 90 sec every account");
            } else {
                // Creating the timer here, before the task runs, guarantees that the task's
                // countdownTimer.stop() and onTimer() calls never see null.
                if (this.countdownTimer == null) {
                    this.countdownTimer = new CountdownTimer();
                }

                synchronized (codeLimits) {
                    codeLimits.put(username, new CodeLimitEntry(90, false));
                }

                this.verifyCodeTask = TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ThreadLog.log("xmGetVerifycode thread");
                        String pusername = StringUtil.normalize(username);
                        boolean ret = sysApi.native_xmGetVerifyCode(pusername,
                                StringUtil.normalize(AppConfig.appTag),
                                AppConfig.appType);
                        if (!ret) {
                            // On failure the entry is removed, so the user can ask again
                            // immediately, and the timer stops if no entries are left.
                            boolean none;
                            synchronized (codeLimits) {
                                codeLimits.remove(username);
                                none = codeLimits.isEmpty();
                            }
                            if (none) {
                                countdownTimer.stop();
                            }

                            listener.onErr(xmSystem.xmGetErrInfo());
                        } else {
                            listener.onSuc();

                            // Activating the entry under the map lock makes the timer start
                            // counting it from the next tick.
                            synchronized (codeLimits) {
                                CodeLimitEntry entry = codeLimits.get(username);
                                entry.setActive(true);
                            }

                            // The direct call produces the first decrement, and the listener
                            // report, right away instead of a second later. Repeating ticks then
                            // follow every 1000 ms.
                            countdownTimer.onTimer();
                            countdownTimer.scheduleRepeating(1000, true);
                        }
                        logger.log("xmGetVerifycode typeid: " + AppConfig.appType + " username: " + StringUtil.normalize(username));
                        verifyCodeTask = null;
                    }
                });

                return true;
            }
        }

        // Both refusal paths end here: the error is delivered synchronously on the caller's thread
        // and no task is scheduled.
        listener.onErr(errInfo);
        return false;
    }

    @Override
    public boolean xmRegisterAccount(@NonNull final String username,
                                     @NonNull final String password,
                                     @NonNull final String verifyCode,
                                     @NonNull final OnXmSimpleListener listener) {
        // Single-task guard with code 120.
        if (this.registerTask != null && (!this.registerTask.isDone())) {
            listener.onErr(new XmErrInfo(
                    120L,
                    500001L,
                    "task already running"));
            return false;
        }

        this.registerTask = TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmRegisterAccount thread");
                // Only the username is normalized; the password and code go to the native call as
                // given, with the constant 1 as the last argument. The log line is written only on
                // success.
                if (!sysApi.native_xmRegisterAccount(StringUtil.normalize(username),
                        password, verifyCode, 1)) {
                    listener.onErr(xmSystem.xmGetErrInfo());
                } else {
                    logger.log("xmRegisterAccount typeid: " + AppConfig.appType + " username: " + StringUtil.normalize(username));
                    listener.onSuc();
                }
                registerTask = null;
            }
        });

        return true;
    }

    @Override
    public boolean xmResetPswByOldPsw(@NonNull final String username,
                                      @NonNull final String oldPsw,
                                      @NonNull final String newPsw,
                                      @NonNull final OnXmSimpleListener listener) {
        // Single-task guard with code 115.
        if (this.resetOldPswTask != null && (!this.resetOldPswTask.isDone())) {
            listener.onErr(new XmErrInfo(
                    115L,
                    500001L,
                    "task already running"));
            return false;
        }

        this.resetOldPswTask = TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmResetPswByOldPsw thread");
                // The username is normalized while both passwords are passed unchanged; on failure
                // the error comes from the system's last error info.
                if (!sysApi.native_xmResetPswByPsw(StringUtil.normalize(username),
                        oldPsw, newPsw)) {
                    listener.onErr(xmSystem.xmGetErrInfo());
                } else {
                    logger.log("xmResetPswByOldPsw typeid: " + AppConfig.appType + " username: " + StringUtil.normalize(username));
                    listener.onSuc();
                }

                resetOldPswTask = null;
            }
        });

        return true;
    }

    @Override
    public boolean xmResetPswByVerifycode(@NonNull final String username,
                                          @NonNull final String verifyCode,
                                          @NonNull final String newPsw,
                                          @NonNull final OnXmSimpleListener listener) {
        // Single-task guard with code 116.
        if (this.resetVerifyCodeTask != null && (!this.resetVerifyCodeTask.isDone())) {
            listener.onErr(new XmErrInfo(
                    116L,
                    500001L,
                    "task already running"));
            return false;
        }

        this.resetVerifyCodeTask = TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmResetPswByVerifycode thread");
                // The username is normalized, while the verify code and the new password are
                // passed unchanged. The log line and onSuc run only when the native call returns
                // true.
                if (!sysApi.native_xmResetPswByVerifyCode(StringUtil.normalize(username),
                        verifyCode, newPsw)) {
                    listener.onErr(xmSystem.xmGetErrInfo());
                } else {
                    logger.log("xmResetPswByVerifycode typeid: " + AppConfig.appType + " username: " + StringUtil.normalize(username));
                    listener.onSuc();
                }
                resetVerifyCodeTask = null;
            }
        });

        return true;
    }
}
