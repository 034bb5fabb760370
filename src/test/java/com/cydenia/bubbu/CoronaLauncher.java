package com.cydenia.bubbu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: mvn -q test -Dtest=CoronaLauncher -Dmain.lua=FILE. Robolectric is the Android host:
 * it starts the app from its manifest, the launcher activity runs FILE as main.lua; then the main
 * looper runs until idle, Play services' account chooser is answered with -Daccount=NAME, the alarms the script set fire in time order, as the system would fire
 * them when their time comes, and each notification posted is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CoronaLauncher {
    private final Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void run() throws Exception {
        String main_lua = System.getProperty("main.lua");
        if (main_lua == null) {
            throw new IllegalArgumentException("give the Lua file to run: -Dmain.lua=FILE");
        }
        Activity activity = start(new File(main_lua));
        chooseAccount(activity, System.getProperty("account"));
        fireAlarms();
    }

    /** Starts the manifest's launcher activity with mainLua as its main.lua, then idles. */
    static Activity start(File mainLua) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.setData(Uri.fromFile(mainLua.getAbsoluteFile()));
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        idle();
        return activity;
    }

    /**
     * With -Daccount=NAME, answers Play services' account chooser as the user would, choosing the
     * account NAME (an empty NAME: leaving it without choosing one).
     */
    static void chooseAccount(Activity activity, String account) {
        IntentForResult started;
        while (account != null && (started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (GoogleSignIn.ACTION_SIGN_IN.equals(started.intent.getAction())) {
                Intent chosen = new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, account);
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, chosen);
                idle();
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires every alarm that is set, earliest first, and prints the notifications each one posts. */
    List<String> fireAlarms() throws Exception {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        List<String> posted = new ArrayList<>();
        ScheduledAlarm alarm;
        while ((alarm = shadowOf(alarms).getNextScheduledAlarm()) != null) {
            alarm.operation.send();
            idle();
            posted.addAll(printNotifications());
        }
        return posted;
    }

    private List<String> printNotifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<String> posted = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (printed.add(notification)) {
                CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                String text = "notification: title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " lines=" + (lines == null ? "[]" : Arrays.toString(lines));
                System.out.println(text);
                posted.add(text);
            }
        }
        return posted;
    }
}
