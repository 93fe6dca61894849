/*
 * Robolectric tests for the screens under "more". They cover the upgrade check and APK download
 * from About, the download-link popup and a failed download, and FileDownloader against a local
 * chunked HTTP server. They also cover a restart of the sticky DownloadService, the cloud manual,
 * the help manual's web client, the feedback mail and the log settings. Several tests read private
 * fields (ActivityAbout's popupWindow and linkPopup, DownloadService's static instance) by
 * reflection to watch popups and the service. setUp configures the server before each test, and
 * tearDown logs out after it.
 */
package com.pelrelio.activity.more;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.activity.device.DevCloudActivity;
import com.pelrelio.host.AppHost;
import com.pelrelio.myutil.FileShareUtil;
import com.pelrelio.myutil.net.DownloadListener;
import com.pelrelio.myutil.net.DownloadService;
import com.pelrelio.myutil.net.FileDownloader;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.widget.progressbar.PwLandProgressBar;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import static com.pelrelio.activity.alarm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new version's download, the cloud manual, the feedback mail, the log settings. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.configServer();
    }

    @After
    public void tearDown() {
        logout();
    }

    /**
     * Resolves a string resource through the application, so tests can compare texts without
     * holding an activity.
     */
    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /**
     * Reads ActivityAbout's private popupWindow, the download progress popup, so a test can hold
     * it before a download and check whether it is shown later.
     */
    private static PopupWindow progressPopup(Activity about) throws Exception {
        Field f = ActivityAbout.class.getDeclaredField("popupWindow");
        f.setAccessible(true);
        return (PopupWindow) f.get(about);
    }

    /** Taps Check for updates on About and Upgrade in the dialog that offers the new version. */
    private static void upgrade(AppHost host, Activity about) throws Exception {
        about.findViewById(R.id.btn_check_upgrade).performClick();
        // Polls for up to 20 s until the latest dialog is showing and its content text equals
        // upgrade_tip. A null or hidden dialog yields no message, so polling goes on.
        assertTrue("upgrade dialog", host.runUntil(20000, () -> {
            Dialog d = ShadowDialog.getLatestDialog(); // the loading dialog comes first
            TextView msg = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_content_id);
            return msg != null && text(R.string.upgrade_tip).equals(msg.getText().toString());
        }));
        // The OK button of the offer dialog starts the upgrade.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
    }

    /** Settings tab -> About -> Check for updates -> Upgrade: a popup shows the download, then the installer gets the new version; the popup's cancel stops the download service. */
    @Test
    public void upgradeDownloadsTheNewVersion() throws Exception {
        StandInServer.appVersion = "99.0";
        AppHost host = new AppHost();
        host.launchToLogin();
        for (String uuid : new String[]{DOOR, GARAGE, "0C1A2B3C4D5E"}) { // no activation offer (the vendor's pay server)
            // Sets preloading_activation_<camera id> to false for each of the three cameras before
            // login.
            host.app.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putBoolean("preloading_activation_" + StandInServer.camera(uuid).id, false).commit();
        }
        host.login("alice@example.com", "alice-pass-1");
        Activity main = host.next(20000);
        host.app.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putString("keyCountryPolitical", "CN").commit(); // About offers the check in CN
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        assertTrue(host.runUntil(5000, () -> main.findViewById(R.id.about) != null));
        main.findViewById(R.id.about).performClick();
        Activity about = host.next(5000);
        // The popup is fetched before the upgrade, so the same object is checked while the
        // download runs and after it ends.
        PopupWindow popup = progressPopup(about);
        upgrade(host, about);
        assertTrue("download shown", popup.isShowing());
        // host.outside collects intents aimed outside the app; the install intent is the first one
        // to arrive.
        assertTrue("install offered", host.runUntil(20000, () -> !host.outside.isEmpty()));
        Intent install = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a file-provider URI for newVersion.apk in the download directory, not
        // a file path, so the read-permission flag below must be set.
        assertEquals(FileShareUtil.getUri(host.app, new File(CloudPathUtil.getDownloadDir(), "newVersion.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Once the install is offered, the popup is hidden and its progress bar stands at 100.
        assertFalse(popup.isShowing());
        assertEquals(100, ((PwLandProgressBar) popup.getContentView().findViewById(R.id.progress)).getProgress());
        byte[] apk = Files.readAllBytes(new File(CloudPathUtil.getDownloadDir(), "newVersion.apk").toPath());
        assertEquals(40000, apk.length);
        // Besides the 40000-byte length, the last byte (index 39999) must equal 39999 % 251 = 90
        // as a byte.
        assertEquals((byte) (39999 % 251), apk[39999]);

        // The static DownloadService instance is read after the first download, and that service
        // object is the one expected to stop itself after the cancel.
        Field instance = DownloadService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Service service = (Service) instance.get(null);
        upgrade(host, about); // again, and cancel
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.cancel).performClick();
        assertFalse(popup.isShowing());
        // The popup's cancel must make the service call stopSelf within 5 s.
        assertTrue("service stopped", host.runUntil(5000, () -> shadowOf(service).isStoppedBySelf()));
    }

    /** With no country chosen About offers both links: link 1 (the CN store's) downloads the CN file; an unreachable link fails. */
    @Test
    public void linkPopupDownloadsTheChosenLinkAndAFailedDownloadIsReported() throws Exception {
        StandInServer.appVersion = "99.0";
        login();
        // About is opened with Upgrade_FROM_MAIN set to 1, and the link popup is then awaited
        // without tapping Check for updates.
        ActivityAbout about = open(ActivityAbout.class, new Intent(RuntimeEnvironment.getApplication(), ActivityAbout.class).putExtra("Upgrade_FROM_MAIN", 1));
        Field f = ActivityAbout.class.getDeclaredField("linkPopup");
        f.setAccessible(true);
        final DownloadSelectPopup popup = (DownloadSelectPopup) f.get(about);
        until("links offered", popup::isShowing);
        // Tapping this link shows the progress popup and starts DownloadService with a url ending
        // in /Download/pelrelio-cn.apk.
        popup.getContentView().findViewById(R.id.goto_down_yingyongbao).performClick();
        assertTrue("download shown", progressPopup(about).isShowing());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getStringExtra("url"), start.getStringExtra("url").endsWith("/Download/pelrelio-cn.apk"));

        Robolectric.buildService(DownloadService.class, start.putExtra("url", "https://127.0.0.1:9/Download/pelrelio.apk")).create().startCommand(0, 1);
        until("failure reported", () -> text(R.string.upgrade_failure).equals(toast()));
        // A failure must both toast upgrade_failure and hide the progress popup.
        assertFalse(progressPopup(about).isShowing());
    }

    /** A server that sends the new version without a length (chunked): the download is still reported done. */
    @Test
    public void downloadWithoutALengthIsReportedDone() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the download URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // With the JDK HttpServer, a response length of 0 means chunked encoding, so no
            // Content-Length is sent for the 3000 bytes.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(new byte[3000]);
            }
        });
        server.start();
        try {
            // A one-element array lets the anonymous listener record the result from the download
            // thread.
            final File[] done = new File[1];
            FileDownloader downloader = new FileDownloader(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/new.apk", CloudPathUtil.getDownloadDir(), "chunked.apk");
            downloader.setListener(new DownloadListener() {
                public void onStart(int total) {}
                public void onProgress(int current) {}
                public void onSuccess(File file) { done[0] = file; }
                public void onFail() {}
                public void onStop() {}
                public void onPause() {}
                public void onResume() {}
            });
            // The download runs on its own daemon thread, and join(10000) caps the wait; a hung
            // download cannot keep the JVM alive.
            Thread t = new Thread(downloader::download);
            t.setDaemon(true);
            t.start();
            t.join(10000);
            // Only onSuccess fills done, so a failure or a timeout leaves it null and fails here.
            assertNotNull("success reported", done[0]);
            assertEquals(3000, done[0].length());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    /** The system restarts the sticky download service with no intent (its process was killed): it does not crash. */
    @Test
    public void downloadServiceRestartedWithoutAnIntent() {
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // A null intent with START_FLAG_RETRY is what a restart after a killed process delivers.
        // The test passes if no exception is thrown and the service has not stopped itself.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    /** The camera's cloud page opens the bundled cloud storage manual. */
    @Test
    public void cloudPageOpensTheCloudManual() throws Exception {
        login();
        DevCloudActivity page = open(DevCloudActivity.class, StandInServer.camera(DOOR).id);
        page.findViewById(R.id.rev_manual).performClick();
        CloudManulActivity manual = next(page, CloudManulActivity.class);
        assertEquals(text(R.string.cloud_introduction), ((TextView) manual.findViewById(R.id.tv_bar_title)).getText().toString());
        String body = ((TextView) manual.findViewById(R.id.cloud_manul_text)).getText().toString();
        // The manual body must start with "Cloud storage" and contain no literal "#1#".
        assertTrue(body, body.startsWith("Cloud storage") && !body.contains("#1#"));
    }

    /** The help manual's page client leaves a plain http resource to the page to load, instead of an empty answer. */
    @Test
    public void manualLeavesAPlainHttpResourceToThePage() throws Exception {
        login();
        ActivityManual manual = open(ActivityManual.class, new Intent(RuntimeEnvironment.getApplication(), ActivityManual.class));
        WebView web = manual.findViewById(R.id.root_webview);
        // A null from shouldInterceptRequest lets the WebView load the resource itself; an empty
        // response would replace it.
        assertNull(web.getWebViewClient().shouldInterceptRequest(web, "http://127.0.0.1/help/logo.png"));
    }

    private ActivityProblemFeedback feedback() {
        return open(ActivityProblemFeedback.class, new Intent(RuntimeEnvironment.getApplication(), ActivityProblemFeedback.class));
    }

    /** The feedback goes to the mail app with the app's database attached; without a description nothing is sent. */
    @Test
    public void feedbackMailCarriesTheDatabase() throws Exception {
        login();
        // Opening and closing the database creates data.db if it is missing, so there is a file to
        // attach.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("data.db", 0, null).close(); // the app's database is there
        ActivityProblemFeedback page = feedback();
        // Sending with an empty description must only show the problem_or_proposal toast.
        page.findViewById(R.id.problem_btn_send).performClick();
        until("asked for a description", () -> text(R.string.problem_or_proposal).equals(toast()));
        ((EditText) page.findViewById(R.id.problem_describ)).setText("The live view stops after a minute");
        page.findViewById(R.id.problem_btn_send).performClick();
        // Waits for the toast to change after the second send, then requires it to be the thanks
        // text.
        until("sent", () -> !text(R.string.problem_or_proposal).equals(toast()));
        assertEquals(text(R.string.thanks_for_your_proposal), toast());
        // The started activity wraps the mail intent in EXTRA_INTENT; the attachments are that
        // inner intent's EXTRA_STREAM list.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The database must be attached as a file-provider URI under databases/data.db.
        assertTrue(String.valueOf(files), files.contains(Uri.parse("content://com.pelrelio.fileprovider/databases/data.db")));
    }

    /** The feedback screen opens the log settings, whose account options fold away. */
    @Test
    public void feedbackOpensTheLogSettings() throws Exception {
        login();
        ActivityProblemFeedback page = feedback();
        page.findViewById(R.id.logger_set).performClick();
        Activity logs = next(page, LoggerSetActivity.class);
        // The title is compared with a fixed literal rather than a string resource.
        assertEquals("日志记录配置", ((TextView) logs.findViewById(R.id.tv_bar_title)).getText().toString());
        logs.findViewById(R.id.iv_user).performClick();
        // Tapping iv_user hides userGroup, while phoneGroup stays in the layout.
        assertEquals(android.view.View.GONE, logs.findViewById(R.id.userGroup).getVisibility());
        assertNotNull(logs.findViewById(R.id.phoneGroup));
    }
}
