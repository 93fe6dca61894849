/*
 * Drives the door camera's cloud service page, and the page it opens for deleting cloud
 * recordings, with the shared steps of Screens. The first test signs in with no order and checks
 * the page's links. It then gives the camera an order and hands the order page's result back, so
 * the page reads the order again. The second test puts an order, a cloud location and two
 * recordings on the camera before signing in, then deletes a time range and reads the cloud index
 * file. logout closes every screen opened through Screens.open after each test.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.widget.TextView;

import com.nordaren.standin.PaidOrder;
import com.nordaren.standin.StandInServer;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.standin.StandInCamera;
import com.pelrelio.R;
import com.pelrelio.activity.login.AgreementTextActivity;
import com.pelrelio.activity.more.ActivityCloudStoragePurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.pelrelio.activity.alarm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud service page; deleting cloud recordings of a time range. Orders are set by the tests only. */
@RunWith(RobolectricTestRunner.class)
public class DevCloudActivityTest {
    private StandInCamera door;
    /**
     * Seconds since the epoch, fixed when JUnit builds the instance for each test. Order bounds
     * are offsets from it; for example, now - 2 * 86400 is two days ago.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() {
        // Taken before any login, so the second test can set version, order, location and
        // recordings on the camera before signing in.
        door = StandInServer.camera(DOOR);
    }

    @After
    public void tearDown() {
        logout();
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    @Test
    public void cloudPageShowsTheOrderAndSwitchesCloudRecording() throws Exception {
        login();
        final DevCloudActivity page = open(DevCloudActivity.class, door.id);
        final TextView buy = (TextView) page.findViewById(R.id.tv_buy);
        until("no order", () -> text(R.string.cloud_tip_not_have).equals(buy.getText().toString()));
        // Without an order the cloud recording switch stays disabled.
        assertFalse(page.findViewById(R.id.cloud_switch).isEnabled());

        page.findViewById(R.id.rev_introduce).performClick();
        // getNextStartedActivity takes the started intent off the queue, so the next call sees the
        // order page's intent and not this one.
        Intent terms = shadowOf(page).getNextStartedActivity();
        assertEquals(AgreementTextActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("cloudterms", terms.getStringExtra("from_key"));
        page.findViewById(R.id.rev_order_form).performClick();
        Intent orders = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityCloudStoragePurchase.class.getName(), orders.getComponent().getClassName());
        assertEquals(2, orders.getIntExtra("sp_key_cloud_sign", 0));

        // paid on the store page; back from it the page reads the order again
        PaidOrder.give(door, now - 2 * 86400, now + 10 * 86400 + 3 * 3600 + 600, 7);
        // Hands the order page's result (code 1, no data) back to the page, which then reads the
        // order given just above.
        shadowOf(page).receiveResult(orders, 1, null);
        until("order shown", () -> page.findViewById(R.id.cloud_switch).isEnabled());
        assertTrue(buy.getText().toString().startsWith(text(R.string.cloud_term_of_validity)));
        // The order ends 10 days, 3 hours and 600 seconds from now, so after the few seconds the
        // test takes the remainder still shows as 10 and 3.
        assertEquals(String.format(text(R.string.cloud_limit_time), 10, 3), ((TextView) page.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(text(R.string.cloud_zone_using), ((TextView) page.findViewById(R.id.cloud_zone_state)).getText().toString());
        tap(page.findViewById(R.id.cloud_switch));
        // The tap changes the setting on the camera itself, so the test waits for the camera's own
        // flag.
        until("cloud recording on", () -> door.cloudOn);
    }

    @Test
    public void deletingATimeRangeCutsItFromTheCloud() throws Exception {
        door.version = "V3.3.0";
        PaidOrder.give(door, now - 2 * 86400, now + 30 * 86400, 7);
        XmRecordStorageLocation cloud = new XmRecordStorageLocation();
        cloud.setMode(1);
        door.set("location", cloud);
        // Midnight at the start of yesterday in local time, kept as seconds in d0.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long d0 = day.getTimeInMillis() / 1000;
        // Two ten-minute recordings yesterday: 10:00 to 10:10 and 14:00 to 14:10.
        door.record(d0 + 10 * 3600, 600);
        door.record(d0 + 14 * 3600, 600);
        login();

        DevCloudActivity page = open(DevCloudActivity.class, door.id);
        page.findViewById(R.id.vDeleteAlarm).performClick();
        CloudAlarmDeleteActivity delete = next(page, CloudAlarmDeleteActivity.class);
        // yesterday is preset; the pickers give 09:00 to 11:00
        delete.onTimePicked(0, 9 * 3600);
        delete.onTimePicked(1, 11 * 3600);
        delete.findViewById(R.id.vDeleteDevice).performClick();
        confirm();
        until("deleted", () -> text(R.string.delete_cloud_success).equals(toast()));
        String index = new String(door.cloudFile(new SimpleDateFormat("yyyyMMdd").format(day.getTime()) + ".index"));
        // The 09:00 to 11:00 cut removes the 10:00 recording, so yesterday's index keeps one line,
        // from d0 + 50400 to d0 + 51000.
        assertEquals((d0 + 14 * 3600) + " " + (d0 + 14 * 3600 + 600) + "\n", index);

        // today's recordings cannot be deleted
        delete.onDatePicked(0, Calendar.getInstance());
        // With today's date picked, the same delete is refused with a toast.
        delete.findViewById(R.id.vDeleteDevice).performClick();
        confirm();
        until("refused", () -> text(R.string.cloud_no_index_find).equals(toast()));
    }
}
