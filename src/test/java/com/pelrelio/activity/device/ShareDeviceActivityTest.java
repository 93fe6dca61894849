/*
 * Robolectric tests of the sharing page, which each test reaches from the hub's share row. The
 * share helper opens the add dialog from the title button, confirms it with an account name, and
 * waits for the toast the page shows for that outcome. The tests then check the share list and its
 * empty-state view.
 */
package com.pelrelio.activity.device;

import android.view.View;
import android.widget.ListView;

import com.pelrelio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a camera with other accounts. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceActivityTest extends DevicePageTest {
    /**
     * Set afresh before each test by openPage.
     */
    private ShareDeviceActivity page;

    @Before
    public void openPage() throws Exception {
        page = child(openHub(door.id), R.id.lay_share, ShareDeviceActivity.class);
    }

    private void share(String account, int toast) throws Exception {
        // Cleared first, so the wait below cannot match a toast left by an earlier share with the
        // same text.
        ShadowToast.reset();
        page.findViewById(R.id.imgbtn_common_title).performClick();
        confirmDialog(account);
        // toast is a string resource id, compared as the page's text for it.
        waitFor(account, () -> page.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareListAndRemove() throws Exception {
        ListView list = (ListView) page.findViewById(R.id.listview_share_dev);
        share("bob@example.com", R.string.safe_add_suc);
        waitFor("bob listed", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        // Tapping the listed account asks to remove it, and confirming empties the list.
        shadowOf(list).performItemClick(0);
        confirmDialog(null);
        waitFor("list empty", () -> page.findViewById(R.id.no_share_user).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void unknownAccountAndSelfAreRefused() throws Exception {
        share("nobody@example.com", R.string.shared_device_failed_no_user);
        // Sharing with the signed-in account's own address is refused.
        share("alice@example.com", R.string.not_share_for_yourself);
        // After two refusals nothing is listed and the empty-state view still shows.
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_share_user).getVisibility());
    }
}
