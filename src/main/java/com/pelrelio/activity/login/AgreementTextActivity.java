/*
 * Shows a legal text (software agreement, privacy policy or cloud terms) as a web page loaded from
 * a server. onCreate inflates the layout and calls initViews. initViews picks the server URL from
 * stored host JSON or from the built-in defaults, chooses the document type from the launching
 * intent, and sets up the WebView and its clients. It then calls loadPage, which loads baseUrl
 * plus the query from buildQueryString. TLS errors during loading go first to
 * isIssuedByBundledCertificate and, if it rejects the certificate, to a dialog built by
 * handleSslError.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myview.AlertWebChromeClient;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.log.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class AgreementTextActivity extends BaseActivity {

	private TextView agreementText;
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Set in initViews to either cnUrl or globalUrl, and later sent as the Referer header on every
	 * followed http(s) link.
	 */
	private String baseUrl = "";
	/**
	 * Default endpoint for a login country of cn; initViews replaces both URLs when valid stored
	 * host JSON is present.
	 */
	private String cnUrl = "https://203.0.113.10:20443/Index/showFile";
	private String globalUrl = "https://203.0.113.20/Index/showFile";
	/**
	 * Query values, all filled by initViews before loadPage builds the URL; filetype stays empty
	 * if from_key matches none of the three expected values.
	 */
	private String filetype = "";
    private String nation = "";
    private String lan = "";
    private int appid;
    
    private OkHttpClient.Builder addTrustedCertificates(OkHttpClient.Builder builder, InputStream... cerSources) {  
        try {  
    	   	String SSLType = "TLS";  
            String keyStoreType = "PKCS12";  
            String provider = "BC"; 
    		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");  
    		KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);  
			keyStore.load(null);
            int index = 0;  
    		for (InputStream cer : cerSources) {  
    			String certificateAlias = Integer.toString(index++);  
    			keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(cer));  
    			try {  
    				if (cer != null) cer.close();  
    			} catch (IOException e) {
    			}  
    		}  
    		SSLContext sslContext = SSLContext.getInstance(SSLType);  
    		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());  
    		trustManagerFactory.init(keyStore);  
    		sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
    		
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();  

            builder.sslSocketFactory(socketFactory, (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
    		
    	} catch (Exception e) {
            e.printStackTrace();
        }  
        return builder;
    }
    
    /**
     * Accepts the server certificate from a WebView SSL error if it equals the certificate in the
     * assets file server.cert, or if it is signed by that certificate's key and is inside its
     * validity dates. The WebView certificate becomes an X509Certificate by parsing the bytes
     * SslCertificate.saveState stores under the x509-certificate key. A missing certificate,
     * missing bytes, a parse failure, a bad signature or an out-of-date certificate all return
     * false.
     */
    private boolean isIssuedByBundledCertificate(SslError error) {
        if (error == null || error.getCertificate() == null) {
            return false;
        }
        InputStream in = null;
        try {
            Bundle state = SslCertificate.saveState(error.getCertificate());
            byte[] encoded = state.getByteArray("x509-certificate");
            if (encoded == null) {
                return false;
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate serverCert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
            in = getAssets().open("server.cert");
            X509Certificate bundledCert = (X509Certificate) factory.generateCertificate(in);
            // An exact match returns at once, skipping the signature and date checks.
            if (serverCert.equals(bundledCert)) {
                return true;
            }
            // verify throws on a signature mismatch and checkValidity on a date outside the
            // window; either lands in the catch and yields false.
            serverCert.verify(bundledCert.getPublicKey());
            serverCert.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // in is still null if opening the asset failed; otherwise it is closed here on every
            // return path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Leaves the SSL load pending until the user presses a button; with the dialog non-cancelable,
     * one of the two buttons always ends the handler with cancel or proceed.
     */
    private void handleSslError(final SslErrorHandler handler, String url){
        {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setCancelable(false);
            dialog.setMessageText(R.string.notification_error_ssl_cert_invalid);
            dialog.setCancelButton(R.string.cancel, new CancelCallback() {
                @Override
                public void onCancel() {
                    handler.cancel();
                }
            });
            dialog.setConfirmButton(R.string.add_device_continue, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    handler.proceed();
                }
            });
            // The dialog is shown through uiHandler so it appears on the UI thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }
	

    /**
     * Joins the four fields in a fixed order, e.g. filetype=provision&nation=CN&lan=en&appid=6.
     */
    private String buildQueryString(){
        StringBuilder sb = new StringBuilder();
        sb.append("filetype=").append(filetype);
        sb.append("&");
        sb.append("nation=").append(nation);
        sb.append("&");
        sb.append("lan=").append(lan);
        sb.append("&");
        sb.append("appid=").append(appid);
        return sb.toString();
    }
    
    @SuppressWarnings("deprecation")
	private void initViews() {
        bindClickView(R.id.btn_bar_back);
        agreementText = (TextView)findViewById(R.id.agreement_text);
        
        LogUtil.debug("AAAAAEEEEE", "pelrelioSystem.xmGetUserLoginCountry().toLowerCase():"+
                pelrelioSystem.xmGetUserLoginCountry().toLowerCase());
        
        SharedPreferences sp = getSharedPreferences("__XM_SDK_SP" + AppUtils.getPrefsSuffix(this), 0);
        String ipJson = sp.getString("__XM_SDK_IP_SP", "");
        if (!TextUtils.isEmpty(ipJson)) {
            try {
                JSONObject obj = new JSONObject(ipJson);
                String cnip = obj.getString("webcn");
                String globalip = obj.getString("weben");
                cnUrl = "https://"+cnip+"/Index/showFile";
                globalUrl = "https://"+globalip+"/Index/showFile";
            }catch (Exception e){
                sp.edit().putString("__XM_SDK_IP_SP", "").commit();
            }
        }
        // Only a login country of cn, in any letter case, selects cnUrl; every other country uses
        // globalUrl.
        baseUrl = (pelrelioSystem.xmGetUserLoginCountry().toLowerCase().equals("cn")) ? cnUrl : globalUrl;
        
        nation = pelrelioSystem.xmGetUserLoginCountry();
        String serverCode = pelrelioSystem.xmGetServerCode();
        // lan is the device locale's language code, for example en or zh.
        lan = this.getResources().getConfiguration().locale.getLanguage();
        appid = Integer.valueOf("6");
        // The caller must put a from_key extra; each of the three known values sets both the title
        // and the filetype sent to the server.
        if(getIntent().getStringExtra("from_key").equals("from_agreement")){
        	setTitleResource(R.string.software_agreement);
        	filetype = "provision";
        }else if(getIntent().getStringExtra("from_key").equals("from_privacy")){
        	setTitleResource(R.string.privacy_policies);
        	filetype = "pravicy";
        } else if (getIntent().getStringExtra("from_key").equals("cloudterms")) {
            setTitleResource(R.string.cloud_introduction);
            filetype = "cloudterms";
        }
        LogUtil.debug("AAAAAEEEEE", "canshu:" + filetype +", "+nation+", "+serverCode+", "+ lan+", "+appid);

        ScrollView slText = (ScrollView)findViewById(R.id.sl_text);
        LinearLayout llweb = (LinearLayout)findViewById(R.id.ll_webview);
        // The layout holds both a plain-text scroll view and a web view; only the web view is used
        // here.
        slText.setVisibility(View.GONE);
        llweb.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.web_progress);
        webView = (WebView)findViewById(R.id.webview);
        
        WebSettings mWebSettings = webView.getSettings(); 
        mWebSettings.setJavaScriptEnabled(true);  
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
       
        // Page load progress, 0 to 100, drives progressBar.
        webView.setWebChromeClient(new AlertWebChromeClient(this){

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				LogUtil.debug("webview", message + " -- From line " + lineNumber + " of " + sourceID);
			}
        	
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				progressBar.setProgress(newProgress);
				LogUtil.debug("AAAAAEEEEE", "setWebChromeClient view.getUrl:"+view.getUrl()+",newProgress:"+newProgress);
			}
			
        });
        
        webView.setWebViewClient(new WebViewClient() {
        	
            
            @Override
            public  void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            	 LogUtil.debug("AAAAAEEEEE", "setWebViewClient view.getUrl:"+view.getUrl());
            	 // A certificate the bundled check accepts lets loading go on silently; any other
            	 // SSL error goes to the user dialog.
            	 if (isIssuedByBundledCertificate(error)) {
            	     handler.proceed();
            	 } else {
            	     handleSslError(handler, view.getUrl());
            	 }
            }
            
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view,final WebResourceRequest request) {
            	// shouldInterceptRequest runs off the UI thread, so view.getUrl is only read
            	// inside a runnable posted to uiHandler. Returning the super result lets WebView
            	// fetch the resource itself.
            	uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if(null != view){
							LogUtil.debug("AAAAAEEEEE", "shouldInterceptRequest -> WebView:"+view.getUrl()+",WebResourceRequest:"+request);
						}
					}
				});
				return super.shouldInterceptRequest(view, request);
            }
			
            // Same logging for the older callback that passes the URL as a string.
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            	uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if(null != view){
							LogUtil.debug("AAAAAEEEEE", "shouldInterceptRequest -> WebView:"+view.getUrl()+",url:"+url);
						}
					}
				});
				return super.shouldInterceptRequest(view, url);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

            	// Any scheme other than http or https, such as mailto: or tel:, is handed to
            	// another app through ACTION_VIEW. If no app can take it the exception is dropped,
            	// and true is still returned so the WebView does not try to load it.
            	if(!url.startsWith("http:") && !url.startsWith("https:")){
            		try {
            			Intent intent = new Intent(Intent.ACTION_VIEW ,Uri.parse(url));
                		LogUtil.debug("AAAAAEEEEE", "setWebViewClient url:"+url);
                        startActivity(intent);
    				} catch (Exception e) {
    				}
            		return true;
            	}
            	LogUtil.debug("AAAAAEEEEE", "setWebViewClient url:"+url);
            	// http(s) links are reloaded in this WebView with baseUrl as Referer; returning
            	// true stops WebView from also loading the URL itself without the header.
            	Map<String, String> extraHeaders = new HashMap<String, String>();
            	extraHeaders.put("Referer", baseUrl);
            	view.loadUrl(url, extraHeaders);

                return true;
            }
            
        });
        loadPage();
        
    }        

	/**
	 * The started thread only posts back to uiHandler, because WebView.loadUrl has to run on the
	 * UI thread. The request is a GET to baseUrl?filetype=...&nation=...&lan=...&appid=....
	 */
	private void loadPage() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				 uiHandler.post(new Runnable() {
					@Override
					public void run() {
						String postUrl = baseUrl;
						String postData = buildQueryString();
						LogUtil.debug("AAAAAEEEEE", "GET:" + baseUrl + "?" + postData);
						webView.loadUrl(baseUrl + "?" + postData);
					}
				});
			}
		});
		thread.start();
	}

	@Override
	public void onClick(View v) {
		// The title-bar back button behaves like the system back key.
		switch (v.getId()) {
		case R.id.btn_bar_back:
                onBackPressed();
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement_text);
		// initViews looks views up by id, so it must come after setContentView.
		initViews();
	}

}
