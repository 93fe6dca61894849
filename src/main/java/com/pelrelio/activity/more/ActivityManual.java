/*
 * Shows the help manual in a WebView whose client is a SslPinningWebViewClient. The URL and the
 * app-info query are built on a worker thread, handed to the client as a POST request, and then
 * posted to the WebView through uiHandler. An "index" extra equal to "Wireless_mode" adds that
 * anchor to the URL and that index to the query. Cancelling in the SSL client closes the activity
 * and clears web state.
 */
package com.pelrelio.activity.more;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.linkconfig.LinkConfig;
import com.pelrelio.linkconfig.CachedLinkConfig;
import com.pelrelio.myview.AlertWebChromeClient;
import com.pelrelio.myview.SslPinningWebViewClient;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.log.LogUtil;


public class ActivityManual extends BaseActivity {

	private WebView webView;
	private LinkConfig urlProvider;
	private ProgressBar progressBar;
	/**
	 * getStringExtra returns null when the extra is missing, so the value may be null as well as
	 * empty.
	 */
	private String index = "";

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		if (AccountHolder.xmGetCurAccount() == null) {
			finish();
			return;
		}
		index = getIntent().getStringExtra("index");
		String country = AccountHolder.xmGetUserLoginCountry();
		if (TextUtils.isEmpty(country)) {
			country = "CN";
		}
		urlProvider = CachedLinkConfig.getInstance(getContext(), country);
		progressBar = (ProgressBar) findViewById(R.id.web_progress);
		webView = (WebView) findViewById(R.id.root_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		setTitleText(R.string.help_manual);
		webView.setWebChromeClient(new AlertWebChromeClient(this) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				progressBar.setProgress(newProgress);
				LogUtil.error("WebProgress", "newProgress " + newProgress + " thread " + ThreadLog.getThreadInfo());
			}
		});
		// When the user cancels, the activity finishes and clearWebState runs.
		SslPinningWebViewClient sslPinningWebViewClient = new SslPinningWebViewClient(this, new SslPinningWebViewClient.CancelCallback() {

			@Override
			public void onCancel() {
				ActivityManual.this.finish();
				clearWebState();
			}
		});
		webView.setWebViewClient(sslPinningWebViewClient);
		new Thread(new Runnable() {

			@Override
			public void run() {

				String url = null;
				String param = null;
				// Null, empty and any value other than "Wireless_mode" all load the plain manual
				// URL and query.
				if (index != null && !index.equals("")) {

					if (index.equals("Wireless_mode")) {
						// For example, a manual URL M gives "M#Wireless_mode", and query Q gives
						// "Q&index=Wireless_mode".
						url = urlProvider.getManualUrl() + "#Wireless_mode";
						param = urlProvider.getAppInfoQuery() + "&index=Wireless_mode";
					} else {
						url = urlProvider.getManualUrl();
						param = urlProvider.getAppInfoQuery();
					}
				} else {

					url = urlProvider.getManualUrl();
					param = urlProvider.getAppInfoQuery();
				}
				LogUtil.debug("AAAAAEEEEE", "manualurl:" + url);
				LogUtil.debug("AAAAAEEEEE", "manualparam:" + param);
				// The client gets the method and body before the POST is posted to the WebView.
				sslPinningWebViewClient.setRequest("POST", param);
				final String finalUrl = url;
				final String finalParams = param;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
							webView.postUrl(finalUrl, finalParams.getBytes());
						}

					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// webView is null when onCreate finished early for lack of an account.
		if (webView != null) {
			webView.destroy();
		}
	}

	/**
	 * Back steps through the manual's page history before falling back to the default key
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
