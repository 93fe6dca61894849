/*
 * Shows the cloud-storage purchase web page for one camera, chosen by intent extras. onCreate gets
 * a LinkConfig for the login country, sets up the WebView and its clients, then calls
 * loadPurchasePage. That method builds the URL and a device query from buildPurchaseParams on a
 * worker thread, then posts the load back through uiHandler. An SSL error is accepted silently
 * only when the server certificate matches the bundled "server.cert" asset; otherwise the user
 * decides in a dialog. Leaving through the bar button or back key resets the device's CloudOrder
 * cache state and sets result 1.
 */
package com.pelrelio.activity.more;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import http.SslBuilder;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.model.CameraItem;
import com.pelrelio.linkconfig.CachedLinkConfig;
import com.pelrelio.linkconfig.DeviceInfo;
import com.pelrelio.linkconfig.LinkConfig;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myview.AlertWebChromeClient;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;


public class ActivityCloudStoragePurchase extends BaseActivity {

	private ProgressBar progressBar;
	private WebView webView;
	/**
	 * Both come from intent extras and default to 0 when absent; signType is passed on as the page
	 * sign.
	 */
	private int cameraId, signType;
	private LinkConfig urlProvider;
	/**
	 * Chooses the intro page loaded by GET with a query string, or the index page loaded by POST.
	 */
	private boolean needGuide = false;

	/**
	 * Builds a PKCS12 key store from the BouncyCastle ("BC") provider holding every given
	 * certificate, makes a TLS context whose trust managers accept only those certificates, and
	 * puts its socket factory on the builder. If anything throws, the trace is printed and the
	 * builder comes back without a socket factory from this call.
	 */
	private SslBuilder.Builder applyCertificates(SslBuilder.Builder builder, InputStream... certificates) {
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			keyStore.load(null);
			int index = 0;
			for (InputStream certificate : certificates) {
				// Aliases follow stream order, so the first certificate is stored as "0" and the
				// third as "2".
				String certificateAlias = Integer.toString(index++);
				keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));
				// Each stream is closed once its certificate has been read, and close failures are
				// ignored.
				if (certificate != null) {
					try {
						certificate.close();
					} catch (IOException e1) {

					}
				}
			}
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);
			sslcontext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
			builder.setSocketFactory(sslcontext.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder;
	}

	// Returns true when the certificate presented by the server is the bundled server certificate.
	private boolean isBundledServerCertificate(SslError error) {
		// SslCertificate.getX509Certificate exists only from API 29, so older devices always fall
		// through to the user dialog.
		if (error == null || error.getCertificate() == null || Build.VERSION.SDK_INT < 29) {
			return false;
		}
		InputStream in = null;
		try {
			X509Certificate serverCertificate = error.getCertificate().getX509Certificate();
			if (serverCertificate == null) {
				return false;
			}
			in = getAssets().open("server.cert");
			Certificate bundled = CertificateFactory.getInstance("X.509").generateCertificate(in);
			// The match is against this one bundled certificate, so any other certificate, even
			// one for the same host, goes to the dialog.
			return bundled.equals(serverCertificate);
		} catch (Exception e) {
			// A missing asset or a parse failure counts as no match, which also sends the error to
			// the dialog.
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {

				}
			}
		}
	}

	// Asks the user whether to continue despite the certificate error.
	private void handleSslError(final SslErrorHandler handler, String url) {
		{
			// The dialog cannot be dismissed without a button, so the pending request waits until
			// the user picks cancel or proceed.
			final MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setCancelable(false);
			messageDialog.setMessageText(R.string.notification_error_ssl_cert_invalid);
			messageDialog.setCancelButton(R.string.cancel, new CancelCallback() {

				@Override
				public void onCancel() {

					// Cancel aborts the load that raised the error.
					handler.cancel();
				}
			});
			messageDialog.setConfirmButton(R.string.add_device_continue, new ConfirmListener() {

				@Override
				public void onConfirm() {
					// Proceed continues this load despite the certificate error.
					handler.proceed();
				}
			});

			// The dialog is queued on uiHandler instead of being shown inside the calling
			// callback.
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					messageDialog.show();
				}
			});
		}

	}

	private void loadPurchasePage() {

		// The device lookup and LinkConfig calls run on a worker thread, and only the WebView call
		// is posted back through uiHandler, because a WebView must be used from the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String server = AccountHolder.xmFindDevice(cameraId).getmServerCode();
				// Same fallback as buildPurchaseParams, so the page and its parameters name one server.
				if (!FileNameUtils.isValidName(server)) {
					server = "sh";
				}
				LogUtil.debug("AAAAAEEEEE", "=====serverCode=====:" + server);
				String url = "";
				if (needGuide) {
					url = urlProvider.getStoreIntroUrl(server);
				} else {
					url = urlProvider.getStoreIndexUrl(server);
				}
				final String finalUrl = url;
				// The parameter string is built here, so its server code follows the same fallback
				// as the URL chosen above.
				final String puachaseParam = buildPurchaseParams();
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						if (needGuide) {
							// The intro page gets the parameters as a GET query; for example, URL
							// U and parameters "a=1" load "U?a=1". The index page gets the same
							// string as the POST body.
							webView.loadUrl(finalUrl + "?" + puachaseParam);
						} else {
							webView.postUrl(finalUrl, puachaseParam.getBytes());
						}
						LogUtil.error("AAAAAEEEEE", "postUrl:" + finalUrl + "====puachaseParam:" + puachaseParam);
					}
				});

			}
		}).start();

	}

	private String buildPurchaseParams() {
		XmDevice dev = AccountHolder.xmFindDevice(cameraId);
		String dp = "";
		String serverCode = "";
		if (dev != null) {
			// strip the "00000" and "01111" prefixes from the device parameter
			String tmp = dev.getmDevPara();
			// Only one leading "00000" is removed, then one "01111": "0000001111AB" becomes
			// "01111AB" and then "AB", while "ABC" stays "ABC".
			if (tmp.startsWith("00000")) {
				dp = tmp.substring(5);
			} else {
				dp = tmp;
			}
			if (dp.startsWith("01111")) {
				dp = dp.substring(5);
			}
			serverCode = dev.getmServerCode();
		}
		// An invalid server code, including the empty default when no device is found, becomes
		// "sh".
		if (!FileNameUtils.isValidName(serverCode)) {
			serverCode = "sh";
		}
		DeviceInfo info = new DeviceInfo();
		info.setId(cameraId);
		info.setDeviceType(dp);
		info.setName(AccountHolder.xmGetPlatformUIDForCurUsername());
		info.setAppId(AccountHolder.getOSType());
		info.setPageSign(signType);
		info.setExtraInfo(serverCode);
		// The region is always "CN" here, even when the login country chosen in onCreate differs.
		info.setRegion("CN");
		DeviceMonitorListener monitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
		CameraItem curItem = monitor.getDeviceByCameraId(cameraId);
		// The online flag is set only when the device monitor knows this camera; otherwise
		// DeviceInfo keeps its own default.
		if (curItem != null) {
			info.setOnline(curItem.isOnline() ? 1 : 0);
		}
		info.setMac(dev.getmUuid());
		info.setDeviceName(dev.getmName());

		// LinkConfig turns the filled DeviceInfo into the query string used both as a GET suffix
		// and as a POST body.
		String purchaseParam = urlProvider.buildDeviceQuery(info);
		return purchaseParam;
	}

	@Override
	protected void handleBarClick(int id) {
		switch (id) {
			case R.id.btn_bar_back :
				// Resets the device's CloudOrder cache state before leaving, and reports result 1
				// to the caller.
				AccountHolder.xmGetInfoManager(cameraId).xmResetCacheState(XmInfoCacheState.CloudOrder);
				setResult(1);
				onBackPressed();
				break;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_storage_purchase);
		if (AccountHolder.xmGetCurAccount() == null) {
			finish();
			return;
		}
		setBackButton(R.id.btn_bar_back);
		this.cameraId = getIntent().getIntExtra("device_camera_id", 0);
		signType = getIntent().getIntExtra("sp_key_cloud_sign", 0);
		needGuide = getIntent().getBooleanExtra("needGuide", false);
		// An empty login country falls back to "CN" before the link configuration is picked.
		String country = AccountHolder.xmGetUserLoginCountry();
		if (TextUtils.isEmpty(country)) {
			country = "CN";
		}
		urlProvider = CachedLinkConfig.getInstance(getContext(), country);
		progressBar = (ProgressBar) findViewById(R.id.web_progress);
		webView = (WebView) findViewById(R.id.root_webview);
		WebSettings webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		// Lets page scripts open windows without a user gesture.
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		setTitleRes(R.string.cloud_buy);
		webView.setWebChromeClient(new AlertWebChromeClient(this) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				super.onProgressChanged(view, newProgress);

				progressBar.setProgress(newProgress);
				LogUtil.debug("AAAAAEEEEE", "setWebChromeClient view.getUrl:" + view.getUrl() + ",newProgress:" + newProgress);
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				LogUtil.debug("webview", message + " -- From line " + lineNumber + " of " + sourceID);
			}

		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				LogUtil.debug("AAAAAEEEEE", "setWebViewClient view.getUrl:" + view.getUrl());
				// The pinned-certificate check runs first; only a mismatch reaches the user
				// dialog.
				if (isBundledServerCertificate(error)) {
					handler.proceed();
				} else {
					handleSslError(handler, view.getUrl());
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
				// WebView calls shouldInterceptRequest on a background thread, so view.getUrl is
				// read inside a post to uiHandler. Both overloads only log and return the default
				// response, so loading is unchanged.
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						if (view != null) {
							LogUtil.debug("AAAAAEEEEE", "shouldInterceptRequest -> WebView:" + view.getUrl() + ",WebResourceRequest:" + request);
						}

					}
				});

				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						if (view != null) {
							LogUtil.debug("AAAAAEEEEE", "shouldInterceptRequest -> WebView:" + view.getUrl() + ",url:" + url);
						}

					}
				});

				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http and https links load in this WebView with a Referer set to the default
				// store index URL; returning true means the WebView does not load the link a
				// second time itself.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					LogUtil.debug("AAAAAEEEEE", "setWebViewClient url:" + url);
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Referer", urlProvider.getDefaultStoreIndexUrl());
					view.loadUrl(url, extraHeaders);
					return true;
				}
				// non-web schemes are handed to other apps
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					LogUtil.debug("AAAAAEEEEE", "setWebViewClient url:" + url);
					startActivity(intent);
				} catch (Exception e) {

				}
				return true;

			}
		});
		loadPurchasePage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// webView stays null when onCreate finished early for lack of an account.
		if (webView == null) {
			return;
		}
		webView.destroy();
		webView.stopLoading();
		webView.removeAllViews();
		webView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the page history; once there is none, false leaves the key-down
		// event unhandled here.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AccountHolder.xmGetInfoManager(cameraId).xmResetCacheState(XmInfoCacheState.CloudOrder);
			setResult(1);
			onBackPressed();
		}
		return true;
	}

}
