package com.pelrelio.activity.more;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.ListView;

import com.nordaren.standin.StandInServer;
import com.nordaren.standin.StandInCamera;
import com.nordaren.core.sys.XmSystemImpl;
import com.pelrelio.R;
import com.pelrelio.linkconfig.CachedLinkConfig;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import static com.pelrelio.activity.alarm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cameras to buy cloud storage for, and the store page of one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class BuyCloudTest {

    @After
    public void tearDown() {
        logout();
    }

    @Test
    public void buyingOpensTheStorePageOfTheCamera() throws Exception {
        final StandInCamera garage = StandInServer.camera(GARAGE);
        garage.online = true;
        garage.serverCode = null; // a device may come without a server code
        login();
        final DeviceMonitorListener monitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        // Polls the device monitor until the garage camera shows as online, before the list screen
        // is opened.
        until("garage online", () -> monitor.getDeviceByCameraId(garage.id).isOnline());
        final BuyCloudListActivity list = open(BuyCloudListActivity.class, new Intent(RuntimeEnvironment.getApplication(), BuyCloudListActivity.class));
        ListView lv = (ListView) list.findViewById(R.id.listview);
        // The list must hold exactly two cameras, the garage and the front door.
        assertEquals(2, lv.getAdapter().getCount());
        // The adapter order is not assumed: g is 0 when the first item's camera id is the
        // garage's, otherwise 1, so 1 - g is always the front door's row.
        int g = ((CameraItem) lv.getAdapter().getItem(0)).getDevice().getmCameraId() == garage.id ? 0 : 1;

        lv.performItemClick(null, 1 - g, 0); // the front door's firmware has no cloud storage
        // A refused camera is shown only as a toast with
        // this_device_does_not_support_this_feature, so the test polls the latest toast text.
        until("refused", () -> list.getString(R.string.this_device_does_not_support_this_feature).equals(toast()));
        lv.performItemClick(null, g, 0);
        until("store page", () -> shadowOf(list).peekNextStartedActivity() != null);
        // The store intent must carry sp_key_cloud_sign = 0; the default of -1 makes a missing
        // extra fail the check.
        assertEquals(0, shadowOf(list).peekNextStartedActivity().getIntExtra("sp_key_cloud_sign", -1));
        final ActivityCloudStoragePurchase store = next(list, ActivityCloudStoragePurchase.class);
        final ShadowPostingWebView web = Shadow.extract(store.findViewById(R.id.root_webview));
        until("page posted", () -> web.postedUrl != null);
        String country = XmSystemImpl.getInstance().xmGetUserLoginCountry();
        // The expected URL is built the same way as the store's: the login country, or "CN" when
        // it is empty, selects the link config whose "sh" store index URL must match exactly.
        assertEquals(CachedLinkConfig.getInstance(store, TextUtils.isEmpty(country) ? "CN" : country).getStoreIndexUrl("sh"), web.postedUrl);
        String query = new String(web.postedData);
        // Each parameter is matched with & on both sides, so an id or mac that only shares a
        // prefix does not pass; the whole query is the failure message.
        assertTrue(query, query.contains("&id=" + garage.id + "&") && query.contains("&mac=" + GARAGE + "&"));

        store.findViewById(R.id.btn_bar_back).performClick();
        // The bar's back button must set result code 1 and finish the store screen.
        assertEquals(1, shadowOf(store).getResultCode());
        assertTrue(store.isFinishing());
    }
}
