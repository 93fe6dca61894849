/*
 * Hands out one shared ExtraLogger per process, built lazily on first request from the slf4j
 * logger named "NordaRenLog". getXmExtraLog finds the running Application through reflection on
 * android.app.ActivityThread, so no Context is passed in, and logs to a fixed file in its files
 * directory.
 */
package com.nordaren.extra.log;

import android.content.Context;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.Log4jLoggerAdapter;

/**
 * 要使用XmLog请将slf4j和log4j加入到您应用中
 */
public class XmLogFactory {

	private static ExtraLogger instance = null;


	/**
	 * Calls the static currentActivityThread, then getApplication on its result; any reflection
	 * failure is printed and yields null.
	 */
	private static Context currentApplicationContext() {
		try {
			Class activityThreadClass = Class.forName("android" +
					".app.ActivityThread");
			if (activityThreadClass == null) return null;
			Method method = activityThreadClass.getDeclaredMethod(
					"currentActivityThread");
			if (method == null) return null;
			method.setAccessible(true);
			final Object activityThread = method.invoke(activityThreadClass);
			if (activityThread == null) return null;
			Method getApplicationMethod = activityThreadClass
					.getDeclaredMethod("getApplication");
			if (getApplicationMethod == null) return null;
			Context context = (Context) getApplicationMethod.invoke(
					activityThread);
			// 获得当前应用程序Application
			return context;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 返回已创建的日志对象，尚未创建时用给定的日志文件创建
	 */
	public static ExtraLogger getLogger(String logFile) {
		// Only the first call's path is used; later calls return the same instance and ignore
		// their argument.
		if (instance != null) {
			return instance;
		}
		initLogger(logFile);
		return instance;
	}


	private static void initLogger(String logFile) {
		Logger srcLogger = LoggerFactory.getLogger("NordaRenLog");
		Log4jLoggerAdapter logger;
		// A non-log4j binding gives a null adapter, making the logger inert.
		if (srcLogger instanceof Log4jLoggerAdapter) {
			logger = (Log4jLoggerAdapter) srcLogger;
		} else {
			logger = null;
		}
		instance = new ExtraLogger(logger, logFile);
	}

	/**
	 * 获取写入应用files目录下默认日志文件的日志对象
	 * @return
	 */
	public static ExtraLogger getXmExtraLog() {
		Context app = XmLogFactory.currentApplicationContext();
		String sdPath = null;
		// Without an Application the path stays null and the logger gets no file.
		if (app != null) {
			sdPath = app.getFilesDir() + "/nordaren_default_log.log";
		}
		return getLogger(sdPath);
	}
}
