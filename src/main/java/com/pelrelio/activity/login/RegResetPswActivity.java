/*
 * Drives one screen used both for registering and for resetting a password; the "tag" extra picks
 * the mode (1 reset, 2 register). The user is located or picks a country, enters a phone number or
 * email and asks for a code. requestVerifyCode asks the account manager whether the account
 * exists, and sendVerifyCode requests a code only when that answer matches the mode: the account
 * must exist for reset and must be absent for register. The manager then reports a countdown
 * through onTimeChange, which drives the get-code button. Checking a code can reuse
 * lastSentAccount to skip the existence lookup; on success it opens the verification screen, whose
 * result is handed back to this screen's caller.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.CloudConfig;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.entity.CountryInfo;
import com.pelrelio.myutil.location.CountryDetail;
import com.pelrelio.myutil.location.CountryLocator;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmAccountManager;
import com.nordaren.core.sysInterface.OnCheckVerifyCodeListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmVerifyCodeTimeLimitListener;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.xml.XmlReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册以及重置密码页面 
 *
 */
public class RegResetPswActivity extends BaseActivity implements ErrorHandler,
		OnXmVerifyCodeTimeLimitListener {

	/**
	 * 账号输入框
	 */
	private EditText accountEdit;
	/**
	 * 国家名字显示
	 */
	private TextView countryNameView;
	/**
	 * 定制注册文本视图
	 */
	private TextView customRegisterView;
	/**
	 * 验证码输入框
	 */
	private EditText verifyCodeEdit;
	/**
	 * 获取验证码按钮
	 */
	private Button getCodeButton;
	/**
	 * 验证验证码按钮
	 */
	private Button checkCodeButton;
	/**
	 * 隐私条款布局，按配置显示或隐藏
	 */
	private LinearLayout agreementLayout;
	/**
	 * 同意隐私框
	 */
	private CheckBox agreeCheckBox;
	/**
	 * tag为2意味着该页面跳转来自注册菜单，它表示是注册页面 为1意味着该页面跳转来自
	 * 找回密码，它表示是找回密码页面
	 */
	private int tag = 2;

	/**
	 * Read once in onCreate for a saved country code; when none is stored, the country is located
	 * instead.
	 */
	private SharedPreferences prefs;
	/**
	 * 国家名字列表，由countryList生成
	 */
	private List<CountryInfo> countryNames;

	/**
	 * 全部国家类型list，来自xml
	 */
	private List<CountryDetail> countryList;

	/**
	 * Set by applyCountry. When true, both phone numbers and emails are accepted, otherwise only
	 * emails; this applies to the input hint and to isValidAccount.
	 */
	private boolean isDomesticAccount;

	/**
	 * Obtained in onCreate and used for existence checks, code requests and code checks. This
	 * activity registers itself there as the countdown listener and unregisters in onDestroy.
	 */
	private IXmAccountManager accountManager;

	/**
	 * 上次发送的账号
	 */
	private String lastSentAccount = "";

	/**
	 * 上次更改的国家
	 */
	private String lastCountryName = "";

	/**
	 * 选择所在的国家名字
	 */
	private String selectedCountryName = "";

	/**
	 * 验证码倒计时事件监听
	 * @param account 手机或者邮箱账号
	 * @param seconds
	 */
	public void onTimeChange(String account, int seconds) {
		// Rebuilds the account in the form it was sent to the server (lowercased, trimmed and, for
		// a phone number, prefixed with the country's phone prefix from the list) so it can be
		// compared with the account this countdown belongs to.
		String temp = accountEdit.getText().toString().toLowerCase().trim();

		if (FileNameUtils.isPhoneNumber(temp)) {
			// For phone numbers in a country whose list entry is not marked "true" for support, no
			// countdown is shown.
			if(!isCountryEnabled(countryCodeOf(countryNameView.getText().toString()))) {
				return;
			}
			if (!getCurrentCountryCode().equals(""))
				temp = getCurrentCountryCode() + " " + temp;
		}

		// Ticks for another account, such as one the user has since edited away, are ignored, so
		// the button keeps reflecting the current input.
		if (!temp.equals(account)) {
			return;
		}
		// View updates are posted through handler, as are the other callback-driven button changes
		// in this class.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Zero ends the countdown: the button shows "obtain" again and lastSentAccount is
				// cleared, so the next code check looks the account up again. A positive value
				// such as 45 shows "45" plus the seconds suffix and keeps the button unclickable;
				// negative values change nothing.
				if (seconds == 0) {
					getCodeButton.setText(getString(R.string.obtain));
					getCodeButton.setTextColor(getResources().getColor(
							R.color.color_primary));
					getCodeButton.setBackground(getResources().getDrawable(
							R.drawable.get_vcode_button));
					getCodeButton.setClickable(true);
					lastSentAccount = "";
				} else if (seconds > 0) {
					getCodeButton.setClickable(false);
					getCodeButton.setText(seconds + getString(R.string.s));
					getCodeButton.setBackgroundColor(getResources().getColor(
							R.color.color_secondary_grey));
					getCodeButton.setTextColor(getResources().getColor(
							R.color.color_white));

				}
			}
		});

	}

	/**
	 * 验证验证码
	 * @param account
	 * @param verifyCode 验证码
	 * @param existCheck 检验当前的帐号状态：现有或不存在
	 */
	private void checkVerifyCode(final String account,
			final String verifyCode, final boolean existCheck) {
		// Loading stays visible until one of the outcomes below hides it.
		showLoading();

		// Both paths below use this listener. Only onSuc moves on, to the verification screen; an
		// incorrect code and a missing code show the same message.
		final OnCheckVerifyCodeListener code_check_listener = new OnCheckVerifyCodeListener() {

			@Override
			public void onCodeNotCorrect() {
				ToastUtil.show(getContext(), R.string.incorrect_code);
				hideLoading();
			}

			@Override
			public void onCodeNotExist() {
				ToastUtil.show(getContext(), R.string.incorrect_code);
				hideLoading();
			}

			@Override
			public void onErr(XmErrInfo info) {
				hideLoading();
				// handleAccountError shows a message for the codes it knows; any other error falls
				// back to the generic operate_err toast.
				boolean bSuc = handleAccountError(info.errId, info.errCode);
				if (!bSuc) {
					ToastUtil.show(RegResetPswActivity.this, R.string.operate_err);
				}
			}

			@Override
			public void onSuc() {
				hideLoading();
				goToVerification();
			}
		};
		// An account that just received a code already passed the existence check in
		// requestVerifyCode, so that lookup is skipped. Both hold the account as sent to the
		// server (phone numbers with their prefix, see withPhonePrefix).
		if (account.equals(lastSentAccount)) {
			accountManager.xmCheckVerifyCode(account, verifyCode,
					code_check_listener);
		} else {
			accountManager.xmCheckAccountExist(account, new OnXmListener() {

				@Override
				public void onErr(XmErrInfo errInfo) {
					handleAccountError(errInfo.errId, errInfo.errCode);
					hideLoading();
				}

				@Override
				public void onSuc(Object obj) {
					onCheckResult((Boolean) obj);
				}

				public void onCheckResult(Boolean isExist) {
					// existCheck true (reset) needs the account to exist, and false (register)
					// needs it absent. On a mismatch a toast explains why and the code is not
					// checked; for example, registering an existing account shows
					// this_account_has_been_registered.
					if (isExist) {
						if (existCheck)
							accountManager.xmCheckVerifyCode(account,
									verifyCode, code_check_listener);
						else
							ToastUtil.show(getContext(),
									R.string.this_account_has_been_registered);
					} else {
						if (!existCheck)
							accountManager.xmCheckVerifyCode(account,
									verifyCode, code_check_listener);
						else
							ToastUtil.show(getContext(),
									R.string.the_account_is_not_exist);
					}
					hideLoading();
				}
			});

		}
	}

	/**
	 * 发送验证码
	 * @param account 手机或邮件号
	 * @param existCheck 检验标志， 为true时发送重置密码的验证码，否则发送注册验证码
	 * @param isAccountExist 检验状态标识，不存在为false
	 */
	private void sendVerifyCode(String account, boolean existCheck,
			final boolean isAccountExist) {
		// The account as onClick passed it (phone numbers already carry their prefix).
		final String verifyAccount = account;
		// On success this records the account and the displayed country of this send, which
		// onTimeChange, afterTextChanged, checkVerifyCode and onActivityResult later compare
		// against.
		final OnXmSimpleListener verify_listener = new OnXmSimpleListener() {
			@Override
			public void onSuc() {
				if (FileNameUtils.isEmail(verifyAccount)) {
					ToastUtil.show(getContext(), R.string.we_have_send_email);
				} else
					ToastUtil.show(getContext(), R.string.we_have_send_sms);
				lastCountryName = countryNameView.getText().toString();
				lastSentAccount = verifyAccount;
				handler.post(new Runnable() {
					@Override
					public void run() {
						getCodeButton.setClickable(false);
					}
				});
				hideLoading();

			}

			@Override
			public void onErr(XmErrInfo errInfo) {
				// Any specific toast from handleAccountError is followed by the general
				// obtain_failure toast, and the button is reset so the user can retry.
				RegResetPswActivity.this.handleAccountError(errInfo.errId,
						errInfo.errCode);
				handler.post(new Runnable() {
					public void run() {
						ToastUtil.showLong(getContext(), R.string.obtain_failure);
						getCodeButton.setText(getString(R.string.obtain));
						getCodeButton.setTextColor(getResources().getColor(
								R.color.color_primary));
						getCodeButton.setBackground(getResources().getDrawable(
								R.drawable.get_vcode_button));
						getCodeButton.setClickable(true);
					}
				});
				hideLoading();
			}
		};
		final String sAccount = account;

		if (FileNameUtils.isPhoneNumber(sAccount)) {
			if (!getCurrentCountryCode().equals(""))
				account = getCurrentCountryCode() + " " + account;
		}

		// Applies the same existence rule as checkVerifyCode: a code is requested only when
		// existence matches the mode, so register never requests for a known account and reset
		// never for an unknown one.
		if (isAccountExist) {
			if (!existCheck) {
				ToastUtil.show(getContext(),
						R.string.this_account_has_been_registered);
				hideLoading();
				return;
			}
		} else {
			if (existCheck) {
				ToastUtil
						.show(getContext(), R.string.the_account_is_not_exist);
				hideLoading();
				return;
			}
		}

		// The outcome arrives in verify_listener; the countdown itself comes later through
		// onTimeChange.
		accountManager.xmGetVerifycode(account, verify_listener);
	}

	/**
	 * 加载国家字类型列表，来自xml
	 */
	private void loadCountryList() {
		// countryList and countryNames are rebuilt together. countryNames pairs each entry's name
		// with its value, which is the text shown in countryNameView and looked up by
		// countryCodeOf and countryNameOf.
		countryList = null;
		countryNames = new ArrayList<CountryInfo>();
		try {
			countryList = XmlReader.parseAsset(this, "countryMap.xml", CountryDetail.class,
					null);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		for (CountryDetail countryDetail : countryList) {
			CountryInfo countryInfo = new CountryInfo(countryDetail.getName(),
					countryDetail.getValue());
			countryNames.add(countryInfo);
		}
	}

	/**
	 * 应用国家，更新国家背景
	 * @param countryCode 国家代号
	 */
	private void applyCountry(String countryCode) {
		// Must run after loadCountryList, since countryNameOf walks countryList. isDomesticAccount
		// is set here and later passed by onClick to isValidAccount.
		isDomesticAccount = isDomesticCountry(countryCode);
		if (isDomesticAccount) {
			accountEdit.setHint(R.string.enter_cell_phone_email);
			accountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			accountEdit.setHint(R.string.enter_email);
			accountEdit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		// The displayed name is the country state that the rest of the class reads back through
		// countryCodeOf, in getCurrentCountryCode and onTimeChange.
		countryNameView.setText(countryNameOf(countryCode));
	}

	/**
	 * 定位当前国家，异步
	 */
	private void locateCountry() {
		// Loading is hidden in either callback; a failed lookup falls back to "CN".
		showLoading();
		CountryLocator.locateCountry(this, new CountryLocator.CountryListener() {

			@Override
			public void onError(int errCode) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						applyCountry("CN");
					}
				});
				hideLoading();
			}

			@Override
			public void onCountry(final String country) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						applyCountry(country);
					}
				});
				hideLoading();
			}

		});
	}

	/**
	 * 获取当前国家代号
	 * @return String code
	 */
	private String getCurrentCountryCode() {
		// Maps the displayed name back to a code, then finds that code's phone prefix in
		// countryList. Returns "" when no entry matches, and callers then use phone numbers
		// without a prefix.
		String shotName = countryCodeOf(countryNameView.getText().toString());
		String ret = "";
		for (CountryDetail countryDetail : countryList) {
			if (shotName.equals(countryDetail.getCode())) {
				ret = countryDetail.getPhoneNumber();
				break;
			}
		}
		return ret;
	}

	/**
	 * 服务器上的账号：手机号带国家区号，如 "86 13800000000"，邮箱不变
	 */
	private String withPhonePrefix(String account) {
		if (FileNameUtils.isPhoneNumber(account) && !getCurrentCountryCode().equals(""))
			return getCurrentCountryCode() + " " + account;
		return account;
	}

	/**
	 * 获取验证码
	 * @param account 手机号或邮箱账户
	 * @param existCheck 是否存在标志
	 */
	private void requestVerifyCode(final String account,
			 final boolean existCheck) {
		// The server is always asked whether the account exists first; sendVerifyCode then decides
		// from that answer whether to request a code.
		showLoading();
		accountManager.xmCheckAccountExist(account, new OnXmListener() {

			@Override
			public void onErr(XmErrInfo errInfo) {
				handleAccountError(errInfo.errId, errInfo.errCode);
				hideLoading();
			}

			@Override
			public void onSuc(Object obj) {
				onCheckResult((Boolean) obj);
			}

			public void onCheckResult(Boolean isExist) {
				sendVerifyCode(account, existCheck, isExist);
				hideLoading();

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener registered in onCreate, so the account manager no longer calls back
		// into this activity.
		accountManager.setOnVerifyCodeTimeLimitListener(null);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		accountEdit = (EditText) findViewById(R.id.et_account);
		accountEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit that makes the text differ from lastSentAccount re-enables the get-code
				// button, so a different account can request a code while an earlier countdown is
				// still running.
				if (!s.toString().equals(lastSentAccount)) {
					getCodeButton.setText(getString(R.string.obtain));
					getCodeButton.setTextColor(getResources().getColor(
							R.color.color_primary));
					getCodeButton.setBackground(getResources().getDrawable(
							R.drawable.get_vcode_button));
					getCodeButton.setClickable(true);
				}
			}
		});
		countryNameView = (TextView) findViewById(R.id.tv_countryname);
		countryNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegResetPswActivity.this,
						ChoiseCountryCode.class);
				// Request 100: the picked country name comes back in onActivityResult.
				startActivityForResult(intent, 100);
				applyTransition();

			}
		});
		customRegisterView = (TextView) findView(R.id.tv_custom_register);
		customRegisterView.getPaint().setFlags(customRegisterView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		verifyCodeEdit = (EditText) findViewById(R.id.et_verifycode);
		getCodeButton = (Button) findViewById(R.id.btn_get_verifycode);
		getCodeButton.setOnClickListener(this);
		checkCodeButton = (Button) findViewById(R.id.btn_check_verifycode);
		agreementLayout = (LinearLayout) findViewById(R.id.lin_aggrement);
		// The agreement row is shown only when CloudConfig.isFlagC() is true; otherwise it is
		// INVISIBLE.
		if (CloudConfig.isFlagC())
			agreementLayout.setVisibility(View.VISIBLE);
		else
			agreementLayout.setVisibility(View.INVISIBLE);
		checkCodeButton.setOnClickListener(this);
		// In register mode the check button starts disabled and follows the agreement checkbox
		// when the agreement is shown. Reset mode enables it below because the agreement views
		// are hidden.
		checkCodeButton.setClickable(false);
		checkCodeButton.setBackgroundColor(getResources().getColor(
				R.color.color_btn_disable));// 暗色
		agreeCheckBox = (CheckBox) findViewById(R.id.cb_agree);
		agreeCheckBox
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						checkCodeButton.setClickable(isChecked);
						if (isChecked) {
							checkCodeButton.setBackgroundColor(getResources()
									.getColor(R.color.color_secondary));
						} else {
							checkCodeButton.setBackgroundColor(getResources()
									.getColor(R.color.color_btn_disable));
						}
					}
				});

		// In register mode with flag C off, the checkbox is not shown and cannot enable the check
		// button, so the button is enabled here.
		if (tag == 2) {
			setTitleResource(R.string.register);
			customRegisterView.setVisibility(View.VISIBLE);
			if (!CloudConfig.isFlagC()) {
				checkCodeButton.setClickable(true);
				checkCodeButton.setBackgroundColor(getResources().getColor(
						R.color.color_secondary));
			}
		} else if (tag == 1) {
			TextView agreement = (TextView) findViewById(R.id.agreement);
			TextView privacy = (TextView) findViewById(R.id.privacy);
			TextView and = (TextView) findViewById(R.id.and);
			agreeCheckBox.setVisibility(View.GONE);
			agreement.setVisibility(View.GONE);
			privacy.setVisibility(View.GONE);
			and.setVisibility(View.GONE);

			setTitleResource(R.string.retrieve_password);
			checkCodeButton.setClickable(true);
			checkCodeButton.setBackgroundColor(getResources().getColor(
					R.color.color_secondary));
		}
		TextView agreement = (TextView) findView(R.id.agreement);
		TextView privacy = (TextView) findView(R.id.privacy);
		agreement.getPaint().setFlags(agreement.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		privacy.getPaint().setFlags(privacy.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		findView(R.id.btn_bar_back);
	}

	@Override
	public void onClick(View v) {

		// Lowercased and trimmed so that an account is always compared and sent in one form; the
		// code is used as typed.
		final String account = accountEdit.getText().toString().toLowerCase()
				.trim();
		final String verifyCode = verifyCodeEdit.getText().toString();
		// Tag 1 means reset, where the account must already exist; any other tag behaves as
		// register.
		final boolean existCheck = tag == 1;
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_bar_back:
			onBackPressed();
			break;
		case R.id.tv_custom_register:
			intent = new Intent(this, CustomRegisterActivity.class);
			startActivityForResult(intent, 102);
			applyTransition();
			break;
		case R.id.btn_check_verifycode: {
			if (isValidAccount(account, isDomesticAccount)
					&& isValidVerifyCode(verifyCode)) {
				// Both actions validate first (a format error shows a toast) and pass the account
				// with its phone prefix, the same form that lastSentAccount holds.
				checkVerifyCode(withPhonePrefix(account), verifyCode, existCheck);
			}
		}
			break;
		case R.id.btn_get_verifycode: {
			if (isValidAccount(account, isDomesticAccount)) {
				requestVerifyCode(withPhonePrefix(account), existCheck);
			}
		}
			break;
		case R.id.agreement: {
			intent = new Intent(RegResetPswActivity.this,
					AgreementTextActivity.class);
			intent.putExtra("from_key", "from_agreement");
			startActivity(intent);
			applyTransition();
			break;
		}
		case R.id.privacy: {
			intent = new Intent(RegResetPswActivity.this,
					AgreementTextActivity.class);
			intent.putExtra("from_key", "from_privacy");
			startActivity(intent);
			applyTransition();
			break;
		}
		}
	}

	/**
	 * 返回国家的名字，为"中国"或"China"等
	 * @param countryCode 国家代号
	 * @return string
	 */
	private String countryNameOf(String countryCode) {
		// Goes from code to CountryDetail name to CountryInfo value; an unknown code shows "中国".
		String shotName = countryCode;

		for (CountryDetail countryDetail : countryList) {
			if (shotName.equals(countryDetail.getCode())) {
				for (CountryInfo countryInfo : countryNames)
					if (countryDetail.getName().equals(countryInfo.getName())) {
						return countryInfo.getValue();
					}
			}
		}
		return "中国";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 is the verification screen. Result 101 forwards the registered account and
		// password to this screen's caller and closes; result 102 just closes.
		if (requestCode == 101) {
			if (resultCode == 101) {
				String account = data.getStringExtra("INTENT_KEY_STRING");
				String password = data
						.getStringExtra("INTENT_KEY_REGISTER_SUC_PASSWORD");
				Intent full_info_intent = new Intent();
				full_info_intent.putExtra("INTENT_KEY_STRING", account);
				full_info_intent.putExtra("INTENT_KEY_REGISTER_SUC_PASSWORD",
						password);
				setResult(101, full_info_intent);
				onBackPressed();
			} else if (resultCode == 102) {
				onBackPressed();
			}

		} else if (requestCode == 100) {
			// Request 100 is the country picker. If the picked country differs from the one used
			// for the last send, the get-code button is reset so a code can be requested under the
			// new prefix.
			if (resultCode == 101) {
				selectedCountryName = data.getStringExtra("countryname");
				applyCountry(countryCodeOf(selectedCountryName));
				if (!lastCountryName.equals(selectedCountryName)) {
					getCodeButton.setText(getString(R.string.obtain));
					getCodeButton.setTextColor(getResources().getColor(
							R.color.color_primary));
					getCodeButton.setBackground(getResources().getDrawable(
							R.drawable.get_vcode_button));
					getCodeButton.setClickable(true);
				}
			}
		} else if (requestCode == 102 && resultCode == 101) {
			finish();
			onFinishTransition();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 跳至验证界面
	 */
	private void goToVerification() {
		// The account is read from the field again in the same form onClick uses, prefixed for
		// phone numbers; tag is passed on as 1 or 2.
		String account = accountEdit.getText().toString().toLowerCase().trim();

		Intent intent = new Intent(this, VerificationCodeActivity.class);
		intent.putExtra("account", withPhonePrefix(account));
		intent.putExtra("verifycode", verifyCodeEdit.getText().toString());
		intent.putExtra("tag", tag == 1 ? 1 : 2);
		startActivityForResult(intent, 101);
		applyTransition();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_psw);
		// Must be read before initViews, which picks the title and button states from tag;
		// defaults to register.
		tag = getIntent().getIntExtra("tag", 2);
		// The country list must load before any applyCountry call, which needs it.
		loadCountryList();
		initViews();

		prefs = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE);
		// A stored country code skips location; otherwise locateCountry resolves the country
		// asynchronously.
		final String countryCode = prefs.getString("keyCountryPolitical", "");
		if (TextUtils.isEmpty(countryCode)) {
			locateCountry();
		} else {
			applyCountry(countryCode);
		}

		accountManager = AccountHolder.xmGetAccountManager();
		accountManager.setOnVerifyCodeTimeLimitListener(this);
		setErrorHandler(this);
	}

	/**
	 * 判断自己服务器，若自己服务器为中国则直接调用国内的注册
	 */
	private boolean isDomesticCountry(String countryCode) {
		// Example: with no server code, "CN" is domestic. With server code "sh", "CN" is domestic.
		// Any other country, or "CN" on any other server, is not.
		String local = AccountHolder.xmGetServerCode();
		if (!FileNameUtils.isNotEmpty(local)) {
			if (countryCode.equals("CN"))
				return true;
			else
				return false;

		} else {
			if (local.equals("sh") && countryCode.equals("CN"))
				return true;
			else
				return false;
		}

	}

	/**
	 * 得到国家代码
	 * @param countryName
	 * @return 国家代号String
	 */
	private String countryCodeOf(String countryName) {
		// Looks the displayed value up in countryNames, then matches by name in countryList to get
		// the code; an unmatched name gives "CN".
		String shotName = "CN";

		for (CountryInfo countryInfo : countryNames) {
			if (countryName.equals(countryInfo.getValue())) {
				for (CountryDetail countryDetail : countryList) {
					if (countryInfo.getName().equals(countryDetail.getName()))
						return countryDetail.getCode();
				}

			}
		}
		return shotName;
	}

	private boolean isCountryEnabled(String countryCode) {
		for (CountryDetail countryDetail : countryList) {
			if (countryCode.equals(countryDetail.getCode())) {
				// Support is a string attribute, and only the exact text "true" counts; codes
				// missing from the list also count as unsupported.
				if(countryDetail.getIsSupport().equals("true")) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean handleAccountError(int errId, int errCode) {
		// Returns true only when a specific message was shown: errCode 102 shows
		// the_account_is_not_exist and 800 shows obtain_failure. errId is unused; any other code
		// returns false so the caller can show its own message.
		int messageId = 0;
		switch (errCode) {
		case 102:
			messageId = R.string.the_account_is_not_exist;
			break;
		case 800:
			messageId = R.string.obtain_failure;
			break;
		default:
			return false;
		}
		ToastUtil.show(this, messageId);
		return true;
	}

	/**
	 * 验证码格式验证，六位数检测
	 * @param verifyCode
	 * @return true 为正确
	 */
	public boolean isValidVerifyCode(String verifyCode) {
		// The format rule lives in FileNameUtils.isVerifyCode; on failure a toast asks for six
		// digits.
		if (!FileNameUtils.isVerifyCode(verifyCode)) {
			ToastUtil.show(this, R.string.please_input_six_digits_verification_code);
			return false;
		} else
			return true;
	}
	
	
	/**
	 * 用户帐号是否有效, 即为邮箱和手机号的格式是否有效，true为有效
	 */
	public boolean isValidAccount(String account, boolean isDomesticAccount) {

		// Domestic accounts accept a phone number or an email, others only an email; each failure
		// shows account_format_error.
		if (isDomesticAccount) {
			if ((!(FileNameUtils.isPhoneNumber(account) || FileNameUtils
					.isEmail(account)))) {
				ToastUtil.show(this, R.string.account_format_error);
				return false;
			}
		} else {
			if (!FileNameUtils.isEmail(account)) {
				ToastUtil.show(this, R.string.account_format_error);
				return false;
			}
		}
		return true;
	}	

}
