/*
 * Loads WebView resources through HttpsURLConnection, using a TLS context that accepts a server
 * chain only if it validates against a single certificate read from the asset server.cert. The
 * constructor loads that certificate and builds the SSLContext. shouldInterceptRequest sends each
 * request through loadPinnedResponse, which may send one POST body set by setRequest and then
 * falls back to GET. When WebView itself reports an SSL error, the user chooses between
 * cancelling, which also calls CancelCallback, and continuing.
 */
package com.pelrelio.myview;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrelio.R;
import com.pelrelio.widget.dialog.CancelListener;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.utils.log.LogUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslPinningWebViewClient extends WebViewClient {
    /**
     * Null if SSLContext setup throws. Each loadPinnedResponse call then fails in its generic
     * catch and returns null, so requests fall back to WebView's own loading.
     */
    private SSLContext sslContext;
    /**
     * Null when server.cert can't be read or parsed, in which case checkServerTrusted rejects
     * every chain.
     */
    private X509Certificate serverCertificate;

    Context context;

    CancelCallback listener;

    public interface CancelCallback {
        void onCancel();
    }

    /**
     * Shared by all requests: the next loadPinnedResponse call uses these values, whichever
     * resource it is for.
     */
    private String method = "GET";
    private String body = "";

    public SslPinningWebViewClient(Context context, CancelCallback listener) {
        this.context = context;
        this.listener = listener;
        // Must run after context is assigned, because loadServerCertificate reads the asset
        // through it.
        setupTrustManager();
    }

    private WebResourceResponse loadPinnedResponse(Uri uri) {
        try {
            URL url = new URL(uri.toString());
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            // Delegates to the default verifier, so hostname matching is the same as for a plain
            // HttpsURLConnection.
            urlConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hostnameVerifier.verify(s, sslSession);
                }
            });

            // setDoOutput must be set before getOutputStream and before the connection opens.
            if (method.equals("POST")) {
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
            }
            // Allows 4000 ms to connect; no read timeout is set.
            urlConnection.setConnectTimeout(4000);
            urlConnection.setRequestMethod(method);

            if (method.equals("POST")) {
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(body);
                out.flush();
                out.close();
                method = "GET"; // the body is the posted page's; what the page loads after it is fetched with GET
            }

            // Opening the input completes the handshake, so a chain rejected by the pinned trust
            // manager surfaces here as SSLHandshakeException.
            InputStream responseInputStream = urlConnection.getInputStream();
            String responseMimeType = urlConnection.getContentType();
            String responseEncoding = urlConnection.getContentEncoding();
            if (responseMimeType != null) {
                // Strips parameters from the content type: "text/html; charset=utf-8" becomes
                // "text/html". A null content type skips this and ends in a null return.
                if (responseMimeType.contains(";")) {
                    String[] splittedMimeType = responseMimeType.split(";");
                    responseMimeType = splittedMimeType[0].trim();
                }
                LogUtil.error("SSL_PINNING_WEBVIEWS", "Mime: " + responseMimeType);

                return new WebResourceResponse(responseMimeType, responseEncoding, responseInputStream);
            }

        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            LogUtil.error("SSL_PINNING_WEBVIEWS", e.getLocalizedMessage());
            // A handshake failure returns an empty non-null response, so WebView uses it and
            // doesn't fetch the resource over its own connection.
            return new WebResourceResponse(null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("SSL_PINNING_WEBVIEWS", e.getLocalizedMessage());
        }

        // Null means the resource wasn't handled; the API 21 overload then defers to WebView's
        // default loading.
        return null;
    }

    private void loadServerCertificate() {
        try {
            AssetManager am = context.getAssets();
            InputStream caInput = new BufferedInputStream(am.open("server.cert"));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            serverCertificate = (X509Certificate) cf.generateCertificate(caInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a keystore holding only the pinned certificate, so the platform trust manager
     * validates chains against it instead of the system CA set.
     */
    private X509TrustManager pinnedTrustManager() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls initializes an empty keystore; setCertificateEntry fails on a
        // keystore that was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("server", serverCertificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("no X509TrustManager available");
    }

    private void setupTrustManager() {
        loadServerCertificate();
        X509TrustManager[] wrappedTrustManager = new X509TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(
                    X509Certificate[] x509Certificates,
                    String s) throws CertificateException {
                // not implemented -> we only want to check
                // if a server has a valid trusted cert.
            }

            @Override
            public void checkServerTrusted(
                    X509Certificate[] x509Certificates,
                    String s) throws CertificateException {
                if (x509Certificates == null) {
                    throw new IllegalArgumentException("checkServerTrusted chain is null");
                } else if (x509Certificates.length <= 0) {
                    throw new IllegalArgumentException("checkServerTrusted chain is empty");
                } else {
                    if (serverCertificate == null) {
                        throw new CertificateException("server certificate unavailable");
                    }
                    PublicKey key = serverCertificate.getPublicKey();
                    LogUtil.error("certKey", "chain " + x509Certificates.length + " ====getPublicKey== " + key);
                    X509TrustManager delegate;
                    try {
                        // A new delegate is built on every server check. Any failure while
                        // building it is rethrown as CertificateException, which rejects the
                        // chain.
                        delegate = pinnedTrustManager();
                    } catch (Exception e) {
                        throw new CertificateException(e);
                    }
                    delegate.checkServerTrusted(x509Certificates, s);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};


        SSLContext context = null;
        try {
            SSLContext instance = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered during the handshake.
            instance.init(null, wrappedTrustManager, new SecureRandom());
            context = instance;
        } catch (Exception e) {
            e.printStackTrace();
        }
        sslContext = context;
    }

    /**
     * Call before loading a page that must be POSTed. After the body is sent, method resets to
     * GET.
     */
    public void setRequest(String method, String body) {
        this.method = method;
        this.body = body;
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        LogUtil.error("SslError", "==onReceivedClientCertRequest=== ");
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtil.error("WebProgress", "===onReceivedError " + description + " " + errorCode);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        LogUtil.error("SslError", "===== " + error.getPrimaryError());
        MessageDialog dialog = new MessageDialog(context);
        // Not cancelable, so the user must pick a button; until then the SslErrorHandler is
        // neither cancelled nor allowed to proceed.
        dialog.setCancelable(false);
        dialog.setMessageText(R.string.notification_error_ssl_cert_invalid);
        dialog.setCancelButton(R.string.cancel, new CancelListener() {
            @Override
            public void onCancel() {
                handler.cancel();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        dialog.setConfirmButton(R.string.add_device_continue, new ConfirmListener() {

            @Override
            public void onConfirm() {
                // Continues loading the page despite the reported SSL error.
                handler.proceed();
            }
        });
        dialog.show();
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // This request overload is used only on API 21 and above; the string overload below serves
        // older versions.
        if (Build.VERSION.SDK_INT >= 21) {
            WebResourceResponse pinnedResponse = loadPinnedResponse(request.getUrl());
            if (pinnedResponse == null) {
                return super.shouldInterceptRequest(view, request);
            } else {
                return pinnedResponse;
            }
        } else {
            return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return loadPinnedResponse(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every navigation is loaded in this same WebView. Returning true stops WebView from also
        // handling the URL itself.
        view.loadUrl(url);
        return true;
    }


}
