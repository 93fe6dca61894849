/*
 * Shows the splash layout, runs app start-up and, one second later, moves on to either the
 * first-run guide or the login screen. The guide is chosen only when SP_KEY_FIRSTLOGIN is still
 * true (V2GuideActivity sets it false) and CloudConfig.isFlagB() is true. Launches with the
 * test-control extra, or with the autorun action while an account is current, leave the screen
 * early but still run start-up.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelrelio.R;
import com.pelrelio.app.AppStartup;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.CloudConfig;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.service.test.XmLoginTestService;
import com.nordaren.utils.log.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 启动主页面
 *
 */

public class V2SpalshActivity extends BaseActivity implements
		PermissionCallback {
	private SharedPreferences prefs;

	/**
	 * 定时触发闪屏至下一页或登陆页
	 */
	private void scheduleNavigation() {
		// The first-login flag is read when navigation is scheduled, not when the timer fires.
		final boolean firstLogin = prefs.getBoolean("SP_KEY_FIRSTLOGIN", true);
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// The task runs once; cancelling the timer lets its background thread end, and the
				// screen switch is posted to handler.
				timer.cancel();
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (firstLogin && CloudConfig.isFlagB())
							goToGuide();
							else
							goToLogin();
					}
				});

			}
		};
		timer.schedule(task, 1000);

	}

	/**
	 * 跳转至新手引导页
	 */
	private void goToGuide() {
		// The splash finishes after starting the next screen, so back does not return to it.
		startActivity(new Intent(this, V2GuideActivity.class));
		finish();
		applyTransition();
	}

	private void goToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
		applyTransition();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_v2_spalsh);
		final String from = getIntent().getStringExtra("from");
		// This branch does not return: the start-up below still runs, the navigation does not.
		if (!TextUtils.isEmpty(from) && from.equals("testctrl")) {
			LogUtil.error("TestCtrl", "==========runmode testctrl=============");
			int runmode = getIntent().getIntExtra("runmode", 1);
			CommonConstants.setRunMode(runmode);
			startService(new Intent(getContext(), XmLoginTestService.class));
			goToLogin();
		}
		// With the autorun action and an account already current, the screen only runs start-up
		// and closes.
		if (getIntent() != null && getIntent().getAction() != null
				&& (getIntent().getAction().equals("com.pelrelio.autorun"))
				&& AccountHolder.xmGetCurAccount() != null) {
			finish();
		}

		// prefs must be set before scheduleNavigation reads it.
		prefs = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE);// 获取prefs
		AppManager.getController().init();
		AppStartup.prepare(this);

		AppStartup.start(this);
		if (!isFinishing()) // the testctrl and autorun branches have already left this screen
			scheduleNavigation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPermissionResult(boolean hasPermition, int requestCode) {

	}
}
