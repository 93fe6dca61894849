package com.pelrelio.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrelio.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the app under Robolectric: starts the launcher activity, then the activities and
 * services the app starts (pausing the screen a new one covers), closes the activities it finishes
 * (handing a result back to the screen that asked for one, and resuming the screen beneath),
 * prints each screen (activity class and visible texts) and draws it to target/screens/. A
 * permission request is answered as a user who allows it; other intents with no component
 * (settings, choosers) go to other apps: they are only recorded. No app logic here.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private static int drawn;
    private Intent pending;
    private long last;
    public final List<String> screens = new ArrayList<String>();
    public final List<String> services = new ArrayList<String>();
    /** Intents for other apps (Wi-Fi settings, share and mail choosers). */
    public final List<Intent> outside = new ArrayList<Intent>();
    /** Screen started for a result -> the screen that asked and its request. */
    private final Map<ActivityController<?>, Object[]> forResult = new HashMap<ActivityController<?>, Object[]>();
    private IntentForResult request;
    private Activity caller;
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private final Map<String, ServiceController<?>> running = new HashMap<String, ServiceController<?>>();

    /** Starts the app as the launcher icon does. */
    public Activity launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** A later start from the launcher (guide seen, country chosen before): the login screen. */
    public Activity launchToLogin() throws Exception {
        app.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putBoolean("SP_KEY_FIRSTLOGIN", false)
                .putString("keyCountryPolitical", "US").commit();
        launch();
        return next(20000);
    }

    /** Types the account and password on the login screen shown and taps Login. */
    public void login(String user, String psw) {
        ((EditText) current().findViewById(R.id.et_login_account)).setText(user);
        ((EditText) current().findViewById(R.id.et_login_password)).setText(psw);
        current().findViewById(R.id.btn_login_login).performClick();
    }

    /** Runs the app until it starts another screen (within ms), and shows that screen; null if none. */
    public Activity next(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent intent = step();
            if (intent != null) return start(intent);
        }
        return null;
    }

    /** Runs the app (main looper, started screens and services) until done holds, at most ms; returns done. */
    public boolean runUntil(long ms, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent intent = step();
            if (intent != null) start(intent);
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** Leaves the app as the Home button does: its screens are paused and stopped. */
    public void home() {
        for (ActivityController<?> c : activities) c.pause().stop();
        activities.clear();
    }

    public Activity current() {
        return activities.get(activities.size() - 1).get();
    }

    /** One turn of the phone: the main looper's clock follows real time. */
    private Intent step() throws Exception {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(last == 0 ? 0 : now - last));
        last = now;
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            String name = s.getComponent().getClassName();
            if (!running.containsKey(name)) {
                services.add(name);
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create());
            }
            running.get(name).withIntent(s).startCommand(0, services.size());
        }
        for (ActivityController<?> c : new ArrayList<ActivityController<?>>(activities)) {
            if (c.get().isFinishing() && activities.size() > 1) {
                boolean top = c == activities.get(activities.size() - 1);
                activities.remove(c);
                if (top) c.pause(); // a covered screen was paused when it was covered
                c.stop().destroy();
                Object[] asked = forResult.remove(c);
                if (asked != null) {
                    shadowOf((Activity) asked[0]).receiveResult((Intent) asked[1], shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                if (top) activities.get(activities.size() - 1).resume(); // the screen beneath comes back
            }
        }
        for (ActivityController<?> c : activities) {
            PermissionsRequest p = shadowOf(c.get()).getLastRequestedPermission();
            if (p != null && !answered.contains(p)) { // Activity.requestPermissions
                answered.add(p);
                c.get().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, allow(p.requestedPermissions));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (pending != null) {
            Intent started = pending;
            pending = null;
            return started;
        }
        caller = activities.isEmpty() ? null : current();
        request = caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null || started.getComponent() != null) return started;
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) { // a fragment's request
            String[] names = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(caller).receiveResult(started, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, allow(names)));
        } else {
            outside.add(started);
        }
        return null;
    }

    private final List<PermissionsRequest> answered = new ArrayList<PermissionsRequest>();

    /** Grants the permissions, as a user who allows them; their results. */
    private int[] allow(String[] permissions) {
        shadowOf(app).grantPermissions(permissions);
        return new int[permissions.length]; // PERMISSION_GRANTED
    }

    /** Starts the screen an intent names, as the system does. */
    public Activity start(Intent intent) throws Exception {
        ActivityController<?> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        if (request != null && request.intent == intent && request.requestCode >= 0) {
            forResult.put(c, new Object[]{caller, intent});
        }
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause(); // covered by the new screen
        activities.add(c);
        c.setup();
        print(c.get());
        pending = step();
        return c.get();
    }

    /** Prints the current screen's activity and visible texts and draws it to target/screens/N-Activity.png. */
    public void print(Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        String name = a.getClass().getName();
        screens.add(name);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            texts.add("| dialog:");
            collect(d.getWindow().getDecorView(), texts);
        }
        System.out.println("[screen " + (drawn + 1) + "] " + name + "  texts: " + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + ++drawn + "-" + a.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  drawn to " + png.getAbsolutePath());
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0 && v instanceof EditText) t = ((EditText) v).getHint();
            if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
