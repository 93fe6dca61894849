/*
 * Static registry that keeps at most one live action per ActionType, feeds it key/value events and
 * reports it to the registered appenders when it finishes or times out. startAction, or track on a
 * type with no open action, builds a fresh action through createAction, replaces any earlier one
 * of that type, puts it on the tracked list and starts detectTimer. updateAction forwards later
 * events, and finishAction asks the action to stop and, if it agrees, reports and drops it.
 * detectTimer marks a trackable action out of time and reports it once it has been tracked for 15
 * ticks, then stops itself when the list empties.
 */
package com.xm.logger_lib;

import com.xm.logger_lib.appender.Appender;
import com.xm.logger_lib.appender.LogcatAppender;
import com.xm.logger_lib.playlog.Action;
import com.xm.logger_lib.playlog.DeviceBindAction;
import com.xm.logger_lib.playlog.InitAction;
import com.xm.logger_lib.playlog.LoginAction;
import com.xm.logger_lib.playlog.PlaybackAction;
import com.xm.logger_lib.playlog.RealplayAction;
import com.nordaren.utils.timer.RepeatTimer;
import com.nordaren.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * login playback realplay
 * 播放相关日志的跟踪 包括追帧信息 登录信息 登录信息
 *
 * 用户调用startAction接口告诉ActionTracker开启某个日志记录
 * ActionTracker调用{@link Appender}接口上报Logger库监控到的日志信息
 */
public class ActionTracker {

    /**
     * Appenders called in insertion order by notifyAppenders; the static block puts a
     * LogcatAppender first.
     */
    private static ArrayList<Appender> appenders = new ArrayList<Appender>();


    static {

        //添加默认的Appender，logcat 将上报PlayStatus数据到logcat
        appenders.add(new LogcatAppender());
    }

    /**
     * An appender added twice is called twice for each report.
     */
    public static void addAppender(Appender appender) {
        appenders.add(appender);
    }

    //各种默认Action，以单例的形式运行
    private static HashMap<ActionType, Action> actions = new HashMap<ActionType, Action>();
    /**
     * Guards actions; held only briefly, and taken inside trackedLock by markOutOfTime, while no
     * code here takes trackedLock while holding it.
     */
    private static final Object mapLock = new Object();

    /**
     * Each tick, under trackedLock, raises every entry's checkCount; a trackable action is kept
     * until its count reaches 15 and is then marked out of time, while a non-trackable one is
     * dropped on its first tick. Example: an action added before tick 1 has count 14 after tick 14
     * and stays; on tick 15 the count is 15, so markOutOfTime reports it and it is removed.
     */
    private static RepeatTimer detectTimer = new RepeatTimer(true) {

        @Override
        public void onTimer() {
            try {
                synchronized (trackedLock) {
                    for (int i = 0; i < trackedActions.size(); i++) {
                        TrackedAction action = trackedActions.get(i);
                        action.checkCount++;
                        if (action.action.isTrackable()) {
                            if (action.checkCount < 15) {
                                continue;
                            }
                            LogUtil.error("LoginDetect", "-----logOutOfTimeAction----- " + action.hashCode() +" "+ trackedActions.size());
                            markOutOfTime(action.actionType, action.action);
                        }
                        // The i-- makes up for the shift after remove, so the next entry is not
                        // skipped.
                        trackedActions.remove(i);
                        i--;
                    }

                    // Stops ticking once nothing is tracked; startAction schedules it again when
                    // it adds the next entry.
                    if (trackedActions.size() == 0) {
                        stop();
                        LogUtil.error("DetectTimer", "-----stopIfStarted-----");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    /**
     * Pairs an action with its type and the number of timer ticks seen since it was tracked.
     */
    public static class TrackedAction {
        ActionType actionType;
        Action action;
        int checkCount;

        TrackedAction(ActionType _actionType, Action _action) {
            actionType = _actionType;
            action = _action;
            checkCount = 0;
        }
    }


    /**
     * Actions the timer watches, guarded by trackedLock; startAction keeps at most one entry per
     * type here.
     */
    private static ArrayList<TrackedAction> trackedActions = new ArrayList<TrackedAction>();
    /**
     * Declared after detectTimer but assigned during class initialisation, before startAction can
     * first schedule the timer, so onTimer never sees it null.
     */
    private static final Object trackedLock = new Object();

    /**
     * 在追踪那个action时，输出一个退出log，则认为action是正常完成的
     */
    public static void startAction(ActionType actionType, KeyValue... keyValues) {

        try {

            Action action;

            //根据不同的ActionType，生成不同的PlaybackAction - LoginAction, RealplayAction
            createAction(actionType, keyValues);


            synchronized (mapLock) {
                // Reads back what createAction stored; for a type with no case in its switch this
                // is whatever the map already held, and when that is null nothing is tracked.
                action = actions.get(actionType);
            }

            if (action != null) {
                //开始跟踪这个action，准备上报数据
                synchronized (trackedLock) {

                    //删除跟踪过的actionType，使各个actionType间互不影响
                    for (int i = 0; i < trackedActions.size(); i++) {
                        // An older entry of the same type is dropped without being reported, so
                        // the replaced action can no longer time out.
                        if (trackedActions.get(i).actionType == actionType) {
                            trackedActions.remove(i);
                            i--;
                        }
                    }

                    //添加或重新跟踪这个action
                    TrackedAction trackedAction = new TrackedAction(actionType, action);

                    LogUtil.error("LoginDetect", "-----logOutOfTimeAction--begin--- " + trackedAction.hashCode());
                    trackedActions.add(trackedAction);

                    //开始进行trackedAction的检测
                    if (!detectTimer.isRunning()) {
                        detectTimer.scheduleRepeating(1000, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param exception  产生了异常
     */
    public static void finishAction(ActionType actionType, boolean exception, KeyValue... keyValues) {
        LogUtil.error("LoginDetect", "-----logOutOfTimeAction--logFinish--- " + actionType);
        try {

            Action action;

            synchronized (mapLock) {
                action = actions.get(actionType);
            }

            if (action != null) {

                // When stopPlay returns false (InitAction does so until both init and location
                // have ended), the action stays mapped and tracked, so a later finishAction or the
                // timeout can still close it.
                if (!action.stopPlay(exception, keyValues)) {
                    return;
                }

                //结束追踪
                notifyAppenders(actionType, action);
                synchronized (mapLock) {
                    actions.remove(actionType);
                }

                synchronized (trackedLock) {
                    // Matched by identity rather than type, so only this instance's entry goes;
                    // the break leaves the for-each right after the list is changed.
                    for (TrackedAction ta : trackedActions) {
                        if (ta.action == action) {
                            trackedActions.remove(ta);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For the five handled types this always replaces the stored action with a new instance before
     * passing keyValues to its startPlay; called on its own it opens an action that detectTimer
     * does not watch.
     */
    public static void createAction(ActionType actionType, KeyValue... keyValues) {

        try {

            synchronized (mapLock) {
                switch (actionType) {
                    case Login:
                        actions.put(actionType, new LoginAction());
                        break;
                    case Realplay:
                        actions.put(actionType, new RealplayAction());
                        break;
                    case Playback:
                        actions.put(actionType, new PlaybackAction());
                        break;
                    case AddDev:
                        actions.put(actionType, new DeviceBindAction());
                        break;
                    case Init:
                        actions.put(actionType, new InitAction());
                }
            }

            Action action;

            synchronized (mapLock) {
                action = actions.get(actionType);
            }

            //通知Action执行PlayStart操作
            if (action != null) {
                action.startPlay(keyValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards later events to the open action's endPlay; with no open action of that type the
     * events are dropped.
     */
    public static void updateAction(ActionType actionType, KeyValue... keyValues) {
        try {
            Action action;
            synchronized (mapLock) {
                action = actions.get(actionType);
            }

            //通知Action执行PlayUpdate操作
            if (action != null) {
                action.endPlay(keyValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts actionType when none is open, otherwise adds the events to the open one.
     */
    public static void track(ActionType actionType, KeyValue... keyValues) {
        // The check and the call after it are separate steps: containsKey is read under mapLock,
        // which is released before updateAction or startAction runs.
        boolean open;
        synchronized (mapLock) {
            open = actions.containsKey(actionType);
        }
        if (open) {
            updateAction(actionType, keyValues);
        } else {
            startAction(actionType, keyValues);
        }
    }

    public static void append(ActionType actionType, KeyValue... keyValues) {
        updateAction(actionType, keyValues);
    }

    public static void end(ActionType actionType, boolean exception, KeyValue... keyValues) {
        finishAction(actionType, exception, keyValues);
    }

    /**
     * The out-of-time flag is set before reporting so appenders see it, and the map entry is
     * removed only if it is still this instance, so a newer action of the same type started
     * meanwhile stays open.
     */
    private static void markOutOfTime(ActionType actionType, Action action) {

        if (action == null) {
            return;
        }

        try {

            //标记为超时
            action.setOutOfTime();
            notifyAppenders(actionType, action);
            synchronized (mapLock) {
                if (actions.get(actionType) == action) {
                    actions.remove(actionType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the appenders list lock while calling each appender; one exception ends the loop, so
     * the appenders after it miss that report.
     */
    private static void notifyAppenders(ActionType actionType, Action action) {

        try {
            synchronized (appenders) {
                for (Appender appender : appenders) {
                    appender.append(actionType, action);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
