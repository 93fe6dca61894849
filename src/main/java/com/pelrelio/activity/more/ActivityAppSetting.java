/*
 * Shows three on/off switches for push notifications, sound playback and the screen setting, each
 * kept as a boolean in a private SharedPreferences file. On creation each switch is set from its
 * stored value, and every change writes the new value straight back. The push switch also
 * registers or unregisters the app-wide push manager. With no current account the activity closes
 * before any of this runs.
 */
package com.pelrelio.activity.more;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.PelrelioApplication;
import com.pelrelio.widget.switchbtn.PwSwitch;

public class ActivityAppSetting extends BaseActivity {

	private PwSwitch pushSwitch, soundSwitch, screenSwitch;
	private SharedPreferences prefs;

	@Override
	protected void handleBarClick(int id) {
		switch (id) {
			case R.id.btn_bar_back :
				onBackPressed();
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_setting);

		// Without a logged-in account the settings are not loaded; the return stops the rest of
		// onCreate from running on a finishing activity.
		if (AccountHolder.xmGetCurAccount() == null) {
			finish();
			return;
		}
		// All three switches read and write this same preferences object, so their keys must stay
		// in step with whoever reads them elsewhere.
		prefs = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE);

		setTitleRes(R.string.message_setting);
		setBackButton(R.id.btn_bar_back);

		pushSwitch = (PwSwitch) findViewById(R.id.am_switch);
		// A missing key reads as true, so on a first run every switch starts on.
		pushSwitch.setState(prefs.getBoolean("xg_push_switch", true));
		pushSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {

			@Override
			public void onStateChanged(boolean state) {

				if (state == true) {

					// commit writes synchronously, so the flag is stored before the push manager
					// is called; registration uses whatever token the application currently holds.
					prefs.edit().putBoolean("xg_push_switch", true).commit();
					
					PelrelioApplication.getInstance().getPushManager().register(PelrelioApplication.getInstance().getPushToken());
				} else {
					// Turning the switch off stores false first, then unregisters the push
					// manager.
					prefs.edit().putBoolean("xg_push_switch", false).commit();

					PelrelioApplication.getInstance().getPushManager().unregister();
					
				}
			}
		});

		soundSwitch = (PwSwitch) findViewById(R.id.sound_switch);
		soundSwitch.setState(prefs.getBoolean("sound_play_switch", true));
		soundSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {

			@Override
			public void onStateChanged(boolean state) {
				if (state == true) {
					// This switch and the screen switch only store their flag; nothing else in
					// this activity reacts to them.
					prefs.edit().putBoolean("sound_play_switch", true).commit();
				} else {
					prefs.edit().putBoolean("sound_play_switch", false).commit();
				}
			}
		});

		screenSwitch = (PwSwitch) findViewById(R.id.screen_switch);
		screenSwitch.setState(prefs.getBoolean("screen_band_switch", true));
		screenSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {

			@Override
			public void onStateChanged(boolean state) {
				if (state == true) {
					prefs.edit().putBoolean("screen_band_switch", true).commit();
				} else {
					prefs.edit().putBoolean("screen_band_switch", false).commit();
				}
			}
		});
	}

}
