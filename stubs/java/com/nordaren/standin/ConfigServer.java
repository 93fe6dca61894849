// Stand-in for the SDK's config web server (not here): HTTPS on 127.0.0.1 answering
// /Client/Initconfig, /Client/CheckAppAuthWithJump and the app's /Client/InitAnnouncement (download
// links, release notes) from standin/config.json, and serving the published app files under
// /Download/. Its key pair is made at start with the JDK's keytool; a host that uses it calls
// trust() so HTTPS clients accept it.
package com.nordaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ConfigServer {
    private static final char[] PASS = "standin".toCharArray();
    private static HttpsServer server;
    private static SSLContext ssl;

    /** Starts the server once per class loader; returns its "127.0.0.1:port". */
    public static synchronized String start() throws Exception {
        if (server == null) {
            File store = new File(Files.createTempDirectory("standin-config").toFile(), "key.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
            read(keytool.getInputStream());
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            final JSONObject data = new JSONObject(read(ConfigServer.class.getClassLoader().getResourceAsStream("standin/config.json")));
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpHandler handler = new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) {
                    try {
                        String path = ex.getRequestURI().getPath();
                        byte[] out = path.startsWith("/Download/") ? file(data.getJSONObject("download"), path.substring(10))
                                : answer(data, path, form(read(ex.getRequestBody()))).getBytes("UTF-8");
                        ex.sendResponseHeaders(out.length == 0 ? 404 : 200, out.length == 0 ? -1 : out.length);
                        try (OutputStream os = ex.getResponseBody()) {
                            os.write(out);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ex.close();
                    }
                }
            };
            server.createContext("/Client/", handler);
            server.createContext("/Download/", handler);
            server.start();
        }
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes this JVM's HTTPS clients trust (only) this server's certificate. */
    public static void trust() {
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    static String answer(JSONObject data, String path, Map<String, String> form) throws Exception {
        if (path.equals("/Client/Initconfig")) {
            JSONObject c = data.getJSONObject("initconfig"), r = new JSONObject();
            r.put("version", c.getString("version"));
            String code = form.get("code");
            if (code != null && c.getJSONObject("domain").has(code.toUpperCase())) r.put("domain", c.getJSONObject("domain").getString(code.toUpperCase()));
            return r.toString();
        }
        if (path.equals("/Client/CheckAppAuthWithJump")) {
            JSONObject b = data.getJSONObject("bind");
            return new JSONObject().put("result", b.optString(String.valueOf(form.get("mac")), b.getString("default"))).toString();
        }
        if (path.equals("/Client/InitAnnouncement")) {
            // the links are the files under /Download/ on this server
            JSONObject r = new JSONObject(data.getJSONObject("announcement").toString()), link = r.getJSONObject("link");
            for (Iterator<String> k = new JSONObject(link.toString()).keys(); k.hasNext(); ) {
                String key = k.next();
                link.put(key, "https://127.0.0.1:" + server.getAddress().getPort() + link.getString(key));
            }
            return r.toString();
        }
        return "";
    }

    /** A published file: as many bytes as config.json gives for its name, each its position mod 251; none if not published. */
    static byte[] file(JSONObject files, String name) {
        byte[] b = new byte[files.optInt(name, 0)];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i % 251);
        return b;
    }

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> m = new HashMap<String, String>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toString("UTF-8");
    }
}
