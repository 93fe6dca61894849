/*
 * Robolectric tests of the lamp's timer list and its one-timer editor. The list opens from a
 * CameraIotParams bundle. Tapping add or a row records an activity start for result, which
 * openEditor builds by hand, and after the editor saves, the test feeds a result back to the list
 * with receiveResult so the list shows the change. settle waits out the loading dialog after each
 * step that talks to the lamp, and the dialog, row and pickTime helpers reach the editor's
 * DialogFragments by tag. The saved timers are read back from lamp.timers().
 */
package com.pelrelio.activity.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.request.CameraIotParams;
import com.pelrelio.widget.dialog.LoadingDialog;
import com.nordaren.core.model.XmIotTimerSchedule;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.standin.StandInIot;
import com.nordaren.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.nordaren.core.sys.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IotSchedulersActivityTest {
    /**
     * Looked up by MAC before each test.
     */
    StandInIot lamp;

    @Before
    public void login() throws Exception {
        SdkTestSupport.iotLogin(SdkTestSupport.init("CN"), "alice@example.com", "alice-pass-1");
        lamp = StandInServer.iot("5C:CF:7F:00:00:01");
    }

    static void settle() throws InterruptedException {
        // Done when the latest dialog is not a LoadingDialog or has closed; with no dialog at all
        // it also passes, since instanceof on null is false.
        idleUntil("loading done", () -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    IotSchedulersActivity openList() throws InterruptedException {
        IotSchedulersActivity a = Robolectric.buildActivity(IotSchedulersActivity.class,
                new Intent().putExtras(new CameraIotParams(lamp.id, 3).toBundle())).setup().get();
        // The list loads its timers behind a loading dialog, so settle before any row is read.
        settle();
        return a;
    }

    static IotOneSchedulerActivity openEditor(Activity list) {
        // Robolectric only records the start, so the recorded intent is taken off the queue here
        // and the editor is built from it.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(IotOneSchedulerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(IotOneSchedulerActivity.class, started).setup().get();
    }

    static RecyclerView.ViewHolder row(Dialog d, int id, int pos) {
        RecyclerView rv = (RecyclerView) d.findViewById(id);
        // Measuring and laying out at a fixed 1000 by 2000 makes the RecyclerView bind its view
        // holders; without a layout findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(pos);
    }

    static Dialog dialog(FragmentActivity a, String tag) {
        // The tag names the DialogFragment; the window itself is its Dialog.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void pickTime(FragmentActivity editor, int row, String tag, int hour, int minute) throws InterruptedException {
        editor.findViewById(row).performClick();
        settle();
        TimePickerDialog picker = (TimePickerDialog) dialog(editor, tag);
        // Sets the time as a user would, then confirms with the positive button so the editor
        // takes it.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void addEditDisableAndDeleteATimer() throws Exception {
        IotSchedulersActivity list = openList();
        list.findViewById(R.id.tvAdd).performClick();
        IotOneSchedulerActivity editor = openEditor(list);
        editor.findViewById(R.id.vRepeat).performClick();
        settle();
        // Row 1 of the repeat dialog is every day.
        row(dialog(editor, "repeat"), R.id.vRecyclerView, 1).itemView.findViewById(R.id.vItemAll).performClick();
        assertEquals("Every day", text(editor, R.id.vRepeatType));
        pickTime(editor, R.id.vOn, "on", 7, 30);
        assertEquals("07:30", text(editor, R.id.vOnTime));
        editor.findViewById(R.id.vMore).performClick();
        idleUntil("saved", editor::isFinishing);
        XmIotTimerSchedule saved = lamp.timers().schedules[0];
        // A new timer gets id 0.
        assertEquals(0, saved.scheduleId);
        // 127 is 0b1111111, one bit for each of the seven weekdays.
        assertEquals(127, saved.weekDayOpts);
        // 7 * 3600 + 30 * 60 = 27000 seconds after midnight.
        assertEquals(7 * 3600 + 30 * 60, saved.openTimeInterval);

        // Hands the list a result as if the editor had finished, with result code 0; the list then
        // shows the saved timer.
        shadowOf(list).receiveResult(shadowOf(list).peekNextStartedActivity(), 0, null);
        settle();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.vRecyclerView);
        // Laid out again so the new row has a view holder.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals("07:30", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vTime)).getText().toString());

        // Edit: the row opens the editor on the timer, which keeps its id.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vItemAll).performClick();
        editor = openEditor(list);
        assertEquals("07:30", text(editor, R.id.vOnTime));
        pickTime(editor, R.id.vOff, "off", 22, 0);
        editor.findViewById(R.id.vMore).performClick();
        // Editing changes this timer in place: its off time becomes 22 * 3600 = 79200, and there
        // is still just one timer.
        idleUntil("edited", () -> lamp.timers().schedules[0].closeTimeInterval == 22 * 3600);
        assertEquals(1, lamp.timers().schedules.length);
        shadowOf(list).receiveResult(shadowOf(list).peekNextStartedActivity(), 0, null);
        settle();

        // The row's switch turns the timer off on the lamp.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vEventSwitch).performClick();
        idleUntil("disabled", () -> lamp.timers().schedules[0].scheduleEnable == 0);
        settle();

        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vDel).performClick();
        // Deleting asks first; confirming removes the timer from the lamp and the row from the
        // list.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        idleUntil("deleted", () -> lamp.timers().schedules.length == 0 && rows.getAdapter().getItemCount() == 0);
    }

    @Test
    public void customDaysNoTimeAndFullList() throws Exception {
        IotSchedulersActivity list = openList();
        list.findViewById(R.id.tvAdd).performClick();
        IotOneSchedulerActivity editor = openEditor(list);
        editor.findViewById(R.id.vRepeat).performClick();
        settle();
        // Row 4 of the repeat dialog opens a second dialog, tagged custom, for picking single
        // days.
        row(dialog(editor, "repeat"), R.id.vRecyclerView, 4).itemView.findViewById(R.id.vItemAll).performClick();
        settle();
        AlertDialog days = (AlertDialog) dialog(editor, "custom");
        // Items 0 and 3 of the day list are Sunday and Wednesday.
        days.getListView().performItemClick(null, 0, 0);
        days.getListView().performItemClick(null, 3, 3);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Sun Wed", text(editor, R.id.vRepeatType));
        // Sunday is bit 64 and Wednesday bit 4, so the mask is 68.
        assertEquals(64 | 4, editor.args.schedule.weekDayOpts);
        editor.findViewById(R.id.vMore).performClick();
        settle();
        // With repeat days but neither an on nor an off time, saving is refused with a toast.
        assertEquals(editor.getString(R.string.iot_schedule_no_time_setting), ShadowToast.getTextOfLatestToast());

        // Eight timers with ids 0 to 7 fill the list to the limit the add button checks.
        for (int id = 0; id < 8; id++) {
            XmIotTimerSchedule t = new XmIotTimerSchedule();
            t.scheduleId = id;
            lamp.setTimer(t);
        }
        IotSchedulersActivity full = openList();
        full.findViewById(R.id.tvAdd).performClick();
        settle();
        assertEquals(full.getString(R.string.iot_prompt_schedules_max), ShadowToast.getTextOfLatestToast());
        // No editor is started once the list is full.
        assertTrue(shadowOf(full).getNextStartedActivityForResult() == null);
    }
}
