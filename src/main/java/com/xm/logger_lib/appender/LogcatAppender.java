/*
 * Writes each reported action to the log, casting it by its type: Login also adds the JSON from
 * toJson, Realplay, Playback and Init log only toString, and AddDev or any other type logs
 * nothing. A type paired with an action of another class throws ClassCastException, which
 * notifyAppenders catches.
 */
package com.xm.logger_lib.appender;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.playlog.Action;
import com.xm.logger_lib.playlog.InitAction;
import com.xm.logger_lib.playlog.LoginAction;
import com.xm.logger_lib.playlog.PlaybackAction;
import com.xm.logger_lib.playlog.RealplayAction;
import com.nordaren.utils.log.LogUtil;

import org.json.JSONObject;

/**
 * 将收集的设备播放数据上报到logcat
 */
public class LogcatAppender implements Appender {
    @Override
    public void append(ActionType actionType, Action action) {
        if (actionType == ActionType.Login) {
            LoginAction loginAction = (LoginAction) action;
            JSONObject object = loginAction.toJson();
            LogUtil.error(LogcatAppender.class.getSimpleName(), loginAction.toString() + "  json " + object.toString());
        } else if (actionType == ActionType.Realplay) {
            LogUtil.error(LogcatAppender.class.getSimpleName(), ((RealplayAction) action).toString());
        } else if(actionType == ActionType.Playback) {
            LogUtil.error(LogcatAppender.class.getSimpleName(), ((PlaybackAction) action).toString());
        } else if (actionType == ActionType.Init) {
            LogUtil.error(LogcatAppender.class.getSimpleName(), ((InitAction) action).toString());
        }
    }
}
