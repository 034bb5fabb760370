/*
 * Tests the Lua notifications module against Robolectric's shadow AlarmManager and the app's
 * shared preferences. schedule(delay in seconds, message, index, ...) stores msg_<index> and
 * time_<index>, the trigger time in milliseconds as text, and sets an alarm whose intent action is
 * a running alarm number. CoronaLauncher.fireAlarms delivers due alarms and returns what each
 * posted; delivery removes the entries of that index. cancel_all(count) cancels alarm numbers 1 to
 * count, clears every entry and restarts the numbering. A boot broadcast sets alarms again from
 * the stored entries.
 */
package com.cydenia.bubbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String N = "local n = require 'plugin.cydenia.notifications'\n";
    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.cydenia.bubbu.PREFERENCES", Context.MODE_PRIVATE);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static Intent intent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Runs after each test so that debug lines switched on in one test do not show in the next.
     */
    @After
    public void quiet() throws Exception {
        new LuaRun(N + "n.SetDebugMode(false)");
    }

    @Test
    public void scheduledMessageIsPostedAtItsTimeAndItsEntriesRemoved() throws Exception {
        // The delay and index may be strings. 'A###B' is one message whose lines are split at ###.
        LuaRun run = new LuaRun(N + "print('scheduled', n.schedule('60', 'A###B', '2', 'daily'))");
        assertTrue(run.output().contains("scheduled\ttrue"));
        assertEquals("A###B", prefs().getString("msg_2", null));
        long in_a_minute = System.currentTimeMillis() + 60_000;
        // The delay is in seconds, so '60' gives a trigger about 60 000 ms from now; 5 s allows
        // for the time the run takes.
        assertTrue(Math.abs(alarms().get(0).getTriggerAtMs() - in_a_minute) < 5_000);
        // time_2 holds the exact trigger time that was set on the alarm.
        assertEquals(String.valueOf(alarms().get(0).getTriggerAtMs()), prefs().getString("time_2", null));

        List<String> posted = new CoronaLauncher().fireAlarms();

        // The text is the message's first line, the lines are all parts split at ###, and the
        // title is fixed.
        assertEquals(List.of("notification: title=A new message text=A lines=[A, B]"), posted);
        assertNull(prefs().getString("msg_2", null));
        assertNull(prefs().getString("time_2", null));
    }

    @Test
    public void deliveryRemovesOnlyTheEntriesOfItsIndex() throws Exception {
        new LuaRun(N + "n.schedule(5, 'soon', 2, '') n.schedule(500, 'later', 5, '')");
        // The next scheduled alarm is the 5 s one, for index 2. Sending its PendingIntent and
        // idling delivers only that alarm.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        CoronaLauncher.idle();

        assertNull(prefs().getString("msg_2", null));
        assertEquals("later", prefs().getString("msg_5", null));
        // Index 5 keeps both entries, and the one alarm left is the 500 s one.
        assertEquals(String.valueOf(alarms().get(0).getTriggerAtMs()), prefs().getString("time_5", null));
    }

    @Test
    public void cancelAllCancelsAlarmsOneToCountAndClearsEntries() throws Exception {
        LuaRun run = new LuaRun(N + "n.schedule(5, 'A###B', 2, '') n.schedule(6, 'C', 5, '') n.schedule(7, 'D', 6, '')\n"
                + "print('cancelled', n.cancel_all('2'))");
        assertTrue(run.output().contains("cancelled\ttrue"));
        // Entries are cleared for every index, including index 6, whose alarm is still set.
        assertTrue(prefs().getAll().isEmpty());
        // alarms 1 and 2 are cancelled; the third is outside the range given
        assertEquals(1, alarms().size());
        assertEquals("3", intent(alarms().get(0)).getAction());

        // The alarm left still carries its text in the intent, so it posts D although its entries
        // are gone.
        assertEquals(List.of("notification: title=A new message text=D lines=[D]"), new CoronaLauncher().fireAlarms());
    }

    @Test
    public void cancelAllStartsAlarmNumbersAgainAtOne() throws Exception {
        // A and B got numbers 1 and 2. After cancel_all(2), C gets number 1 again, so exactly one
        // alarm remains.
        new LuaRun(N + "n.schedule(5, 'A', 1, '') n.schedule(5, 'B', 2, '') n.cancel_all(2) n.schedule(5, 'C', 3, '')");
        assertEquals(1, alarms().size());
        assertEquals("1", intent(alarms().get(0)).getAction());
    }

    @Test
    public void restartedAppKeepsPendingAlarmsAndCancelAllWithoutCountCancelsThem() throws Exception {
        new LuaRun(N + "n.schedule(5, 'A', 1, '')");
        new LuaRun(N + "n.schedule(6, 'B', 2, '')");
        List<String> actions = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            actions.add(intent(alarm).getAction());
        }
        // Sorted because the test does not rely on the order of the alarm list.
        actions.sort(null);
        // The second launch continued the numbering at 2, so the count is not lost when the app
        // restarts.
        assertEquals(List.of("1", "2"), actions);

        assertTrue(new LuaRun(N + "print('cancelled', n.cancel_all())").output().contains("cancelled\ttrue"));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void rebootSetsAlarmsAgainForStoredIndicesZeroToThirteen() throws Exception {
        new LuaRun("");
        long now = System.currentTimeMillis();
        // Index 14 has the earliest time but lies outside 0 to 13, so no alarm may be set for it.
        prefs().edit().putString("msg_0", "first").putString("time_0", String.valueOf(now + 30_000))
                .putString("msg_13", "last").putString("time_13", String.valueOf(now + 90_000))
                .putString("msg_14", "out of range").putString("time_14", String.valueOf(now + 10_000)).commit();

        // setPackage sends the boot broadcast to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        CoronaLauncher.idle();

        List<String> texts = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            texts.add(intent(alarm).getStringExtra("text"));
            // After a reboot, the action is the stored index rather than a running number, and the
            // trigger is that index's stored time.
            assertEquals(prefs().getString("time_" + intent(alarm).getAction(), null), String.valueOf(alarm.getTriggerAtMs()));
        }
        texts.sort(null);
        assertEquals(List.of("first", "last"), texts);
        // Fired in trigger order: first at 30 s, then last at 90 s.
        assertEquals(List.of("notification: title=A new message text=first lines=[first]",
                "notification: title=A new message text=last lines=[last]"), new CoronaLauncher().fireAlarms());
    }

    @Test
    public void debugModePrintsThePluginsDebugLines() throws Exception {
        String quiet = new LuaRun(N + "n.schedule(5, 'C', 5, '')").output();
        // Debug lines start with the module name and version; none are printed while debug mode is
        // off.
        assertFalse(quiet.contains("plugin.notifications 1.01: schedule"));

        String debug = new LuaRun(N + "n.SetDebugMode(true) n.schedule(5, 'C', 5, '')").output();
        assertTrue(debug.contains("plugin.notifications 1.01: schedule"));
        assertTrue(debug.contains("plugin.notifications 1.01: title: A new message"));
    }

    @Test
    public void badArgumentsRaiseLuaErrors() throws Exception {
        // Each pcall shows how an argument check fails. The last call passes fractions for both
        // the delay and the index.
        String out = new LuaRun(N + "print(pcall(n.SetDebugMode)) print(pcall(n.schedule, {}))\n"
                + "print(pcall(n.schedule, 5, 'no index')) print('fraction', n.schedule(1.5, 'half', 2.5, ''))").output();
        assertTrue(out.contains("false\tbad argument #1 (boolean expected, got no value)"));
        assertTrue(out.contains("false\tbad argument #1 (number expected, got table)"));
        assertTrue(out.contains("false\tbad argument #3 (number expected, got no value)"));
        assertTrue(out.contains("fraction\ttrue"));
        // The index 2.5 is stored under msg_2, so a fractional index is cut down to a whole
        // number.
        assertEquals("half", prefs().getString("msg_2", null));
    }
}
