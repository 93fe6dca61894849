package com.pelrelio.activity.device;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.monitor.MonitorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.pelrelio.activity.device.DeviceSettingActivityTest.open;
import static com.pelrelio.activity.device.DeviceSettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a camera with other accounts (J30), from the settings hub's share row. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceActivityTest {
    private StandInCamera door;
    private ShareDeviceActivity page;

    @Before
    public void setUp() throws Exception {
        DeviceSettingActivityTest.login();
        door = StandInServer.camera(DeviceSettingActivityTest.DOOR);
        DeviceSettingActivity hub = open(DeviceSettingActivity.class, door.id);
        hub.findViewById(R.id.lay_share).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        page = Robolectric.buildActivity(ShareDeviceActivity.class, next).setup().get();
    }

    @After
    public void tearDown() {
        MonitorManager.remove("TAG_DEV_MONITOR");
        XmSystemImpl.getInstance().xmLogout();
    }

    private void share(String account, final String toast) throws Exception {
        ShadowToast.reset();
        page.findViewById(R.id.imgbtn_common_title).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_id)).setText(account);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitFor(toast, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void shareListAndRemove() throws Exception {
        final ListView list = (ListView) page.findViewById(R.id.listview_share_dev);
        share("bob@example.com", page.getString(R.string.safe_add_suc));
        waitFor("bob listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1;
            }
        });
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitFor("list empty", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.no_share_user).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void unknownAccountAndSelfAreRefused() throws Exception {
        share("nobody@example.com", page.getString(R.string.shared_device_failed_no_user));
        share("alice@example.com", page.getString(R.string.not_share_for_yourself));
        assertTrue(page.findViewById(R.id.no_share_user).getVisibility() == View.VISIBLE);
    }
}
