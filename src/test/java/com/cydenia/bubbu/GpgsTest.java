/*
 * Tests the plugin.cydenia.gpgs Lua module under Robolectric by running scripts and reading what
 * they print. A result arrives either as a gpgs_event, printed with the tag event, or through a
 * listener given in the call, printed with the tag listener, so each expected line shows both the
 * route and the fields. Sign-in goes through CoronaLauncher.chooseAccount. The chosen account
 * stays signed in for later runs, and signedIn relies on that to begin request tests from an
 * already connected start.
 */
package com.cydenia.bubbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpgsTest {
    /**
     * line prints action, status, mode, info and data in that order; a table in data is shown as
     * the word table.
     */
    private static final String G = "local gpgs = require 'plugin.cydenia.gpgs'\n"
            + "local function line(tag, e)\n"
            + "  print(tag, e.action, e.status, e.mode, e.info, type(e.data) == 'table' and 'table' or e.data)\n"
            + "end\n"
            + "Runtime:addEventListener('gpgs_event', function(e) line('event', e) end)\n"
            + "local function f(e) line('listener', e) end\n";

    /** Signs account in through the account chooser, then runs lua after init{} in a new start. */
    private static LuaRun signedIn(String account, String lua) throws Exception {
        // This run only signs in; the chosen account is still signed in when the second run calls
        // init.
        LuaRun first = new LuaRun(G + "gpgs.init{} gpgs.sign_in{}");
        CoronaLauncher.chooseAccount(first.activity, account);
        return new LuaRun(G + "gpgs.init{}\n" + lua);
    }

    private static Intent started(LuaRun run) {
        // output() is called before the next activity started for a result is taken; if none was
        // started, this throws a NullPointerException.
        run.output();
        return shadowOf(run.activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void initAnswersTrueAndRequestsBeforeItAreRefused() throws Exception {
        // The request goes to gpgs_event even though it names a listener. init's return value
        // prints first because the events wait until the script returns.
        String out = new LuaRun(G + "gpgs.achievements_unlock{achievement_id = 'a1', listener = f}\n"
                + "print('init', gpgs.init{show_unavailable_dialog = true})").output();
        assertEquals("init\ttrue\n"
                + "event\trequest\terror\tachievements_unlock\tgpgs_not_initialized\tnil\n"
                + "event\tavailability\tsuccess\tnil\tavailable\tnil\n"
                + "event\tinit\tsuccess\tnil\tnil\tnil\n", out);
    }

    @Test
    public void signInThroughTheAccountChooser() throws Exception {
        LuaRun run = new LuaRun(G + "gpgs.init{} print('connected', gpgs.is_connected()) gpgs.sign_in{}");
        CoronaLauncher.chooseAccount(run.activity, "g2@example.com");
        String out = run.output();
        assertTrue(out.startsWith("connected\tfalse\n"));
        assertTrue(out.endsWith("event\tsign_in\tsuccess\tuser\tnil\tnil\n"));

        // In the second run, init itself reports already_signed_in in mode init, and the silent
        // and user sign-ins each answer with that info instead of signing in again.
        out = new LuaRun(G + "gpgs.init{} print('connected', gpgs.is_connected()) gpgs.silent_sign_in{} gpgs.sign_in{}").output();
        assertTrue(out.startsWith("connected\ttrue\n"));
        assertTrue(out.contains("event\tsign_in\tsuccess\tinit\talready_signed_in\tnil\n"
                + "event\tsign_in\tsuccess\tsilent\talready_signed_in\tnil\n"
                + "event\tsign_in\tsuccess\tuser\talready_signed_in\tnil\n"));
    }

    @Test
    public void silentSignInWithoutAStoredAccountFails() throws Exception {
        // The silent flag of sign_in and silent_sign_in report the same silent-mode error when no
        // account is stored.
        String out = new LuaRun(G + "gpgs.init{} gpgs.sign_in{silent = true} gpgs.silent_sign_in()").output();
        assertTrue(out.endsWith("event\tsign_in\terror\tsilent\t4: sign in required\tnil\n"
                + "event\tsign_in\terror\tsilent\t4: sign in required\tnil\n"));
    }

    @Test
    public void chooserLeftWithoutAnAccountIsASignInError() throws Exception {
        LuaRun run = new LuaRun(G + "gpgs.init{} gpgs.sign_in{}");
        CoronaLauncher.chooseAccount(run.activity, "");
        String out = run.output();
        assertTrue(out.endsWith("event\tsign_in\terror\tuser\tno account was chosen\tnil\n"));
        // A chooser left without a choice stores no account, so the next start does not report
        // already_signed_in.
        assertFalse(new LuaRun(G + "gpgs.init{} print('connected', gpgs.is_connected())").output().contains("already_signed_in"));
    }

    @Test
    public void signOutLeavesThePlayerDisconnected() throws Exception {
        // The second listener is added after sign_out is called and still sees its event, since
        // events run after the script. It then calls sign_out again, which answers
        // already_signed_out.
        String out = signedIn("g3@example.com", "print('connected', gpgs.is_connected())\n"
                + "gpgs.sign_out{full_signout = true}\n"
                + "Runtime:addEventListener('gpgs_event', function(e)\n"
                + "  if e.action == 'sign_out' and not e.info then print('connected', gpgs.is_connected()) gpgs.sign_out{} end\n"
                + "end)").output();
        assertTrue(out.startsWith("connected\ttrue\n"));
        assertTrue(out.endsWith("event\tsign_out\tsuccess\tuser\tnil\tnil\nconnected\tfalse\n"
                + "event\tsign_out\tsuccess\tuser\talready_signed_out\tnil\n"));
    }

    @Test
    public void requestsWhileSignedOutAreRefused() throws Exception {
        String out = new LuaRun(G + "gpgs.init{}\n"
                + "gpgs.leaderboards_submit{leaderboard_id = 'lb', score = 1, listener = f}\n"
                + "gpgs.snapshots_open{filename = 's', listener = f} gpgs.achievements_show{}").output();
        // Calls with a listener get not_signed_in through it, while achievements_show, which has
        // no listener, reports it as a gpgs_event.
        assertTrue(out.endsWith("listener\tleaderboards\terror\tsubmit\tnot_signed_in\tnil\n"
                + "listener\tsnapshots\terror\topen\tnot_signed_in\tnil\n"
                + "event\tachievements\terror\tshow\tnot_signed_in\tnil\n"));
    }

    @Test
    public void leaderboardScoreIsSubmittedToTheListenerOnly() throws Exception {
        String out = signedIn("g5@example.com", "gpgs.leaderboards_submit{leaderboard_id = 'lb', score = 42, listener = f}\n"
                + "gpgs.leaderboards_submit{score = 42, listener = f} gpgs.leaderboards_submit{leaderboard_id = 'lb'}").output();
        // Argument errors follow the same route rule. On success, info is the leaderboard id and
        // data is the score.
        assertTrue(out.endsWith("listener\tleaderboards\tsuccess\tsubmit\tlb\t42\n"
                + "listener\tleaderboards\terror\tsubmit\tno_leaderboard\tnil\n"
                + "event\tleaderboards\terror\tsubmit\tno_score\tnil\n"));
    }

    @Test
    public void leaderboardScreenIsStarted() throws Exception {
        LuaRun run = signedIn("g6@example.com", "gpgs.leaderboards_show{leaderboard_id = 'lb'}");
        Intent screen = started(run);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD", screen.getAction());
        assertEquals("lb", screen.getStringExtra("leaderboard_id"));
        assertTrue(run.output().endsWith("event\tleaderboards\tsuccess\tshow\tlb\tnil\n"));
    }

    @Test
    public void achievementIsUnlocked() throws Exception {
        String out = signedIn("g7@example.com", "gpgs.achievements_unlock{achievement_id = 'a1', immediate = true, listener = f}\n"
                + "gpgs.achievements_unlock{achievement_id = 'a0', listener = f} gpgs.achievements_unlock{listener = f}").output();
        // The immediate unlock is called first but reports last, with immediate as data; the other
        // calls report in call order.
        assertTrue(out.endsWith("listener\tachievements\tsuccess\tunlock\ta0\tnil\n"
                + "listener\tachievements\terror\tunlock\tno_achievement\tnil\n"
                + "listener\tachievements\tsuccess\tunlock\ta1\timmediate\n"));
    }

    @Test
    public void achievementIsIncremented() throws Exception {
        String out = signedIn("g8@example.com", "gpgs.achievements_increment{achievement_id = 'a2', steps = 3, immediate = true, listener = f}\n"
                + "gpgs.achievements_increment{achievement_id = 'a2', steps = 0, listener = f}").output();
        // steps = 0 is refused with bad_steps, which prints before the success of the earlier
        // immediate increment; that success has the step count as data.
        assertTrue(out.endsWith("listener\tachievements\terror\tincrement\tbad_steps\tnil\n"
                + "listener\tachievements\tsuccess\tincrement\ta2\t3\n"));
    }

    @Test
    public void achievementsLoadGivesATableKeyedFromZero() throws Exception {
        String out = signedIn("g9@example.com", "gpgs.achievements_unlock{achievement_id = 'a1'}\n"
                + "gpgs.achievements_increment{achievement_id = 'a2', steps = 3}\n"
                + "gpgs.achievements_load{reload = true, listener = function(e)\n"
                + "  for i = 0, 2 do local a = e.data[i]\n"
                + "    if a then print(i, a.id, a.state, a.isIncremental, a.currentSteps, a.totalSteps) end\n"
                + "  end\n"
                + "end}").output();
        // Index 0 holds a1, unlocked and not incremental with nil steps, and index 1 holds a2,
        // revealed with 3 of 100 steps. Index 2 is empty, so only two lines print.
        assertTrue(out.endsWith("0\ta1\tunlocked\tfalse\tnil\tnil\n1\ta2\trevealed\ttrue\t3\t100\n"));
    }

    @Test
    public void achievementsScreenIsStarted() throws Exception {
        LuaRun run = signedIn("g10@example.com", "gpgs.achievements_show{}");
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", started(run).getAction());
        assertTrue(run.output().endsWith("event\tachievements\tsuccess\tshow\tnil\tnil\n"));
    }

    @Test
    public void savedGameIsSavedAndReadBackByteForByte() throws Exception {
        // The text holds non-ASCII bytes written as Lua decimal escapes and ends with a newline,
        // so contents == text checks that save and open keep every byte.
        String out = signedIn("g11@example.com", "local text = 'level=7 h\\195\\169llo \\226\\156\\147\\n'\n"
                + "gpgs.snapshots_save{filename = 'slot1', create = true, contents = text, description = 'Level 7',\n"
                + "  listener = function(e) print(e.status, e.mode, e.data.description, e.data.name)\n"
                + "    gpgs.snapshots_open{filename = 'slot1', listener = function(e)\n"
                + "      print(e.status, e.mode, e.data.contents == text, e.data.description) end}\n"
                + "  end}").output();
        assertTrue(out.endsWith("success\tsave\tLevel 7\tslot1\nsuccess\topen\ttrue\tLevel 7\n"));
    }

    @Test
    public void savedGameOpenAndSaveErrors() throws Exception {
        String out = signedIn("g12@example.com", "gpgs.snapshots_open{filename = 'nope', listener = f}\n"
                + "gpgs.snapshots_save{filename = 'nope', contents = 'x', listener = f}\n"
                + "gpgs.snapshots_open{listener = f} gpgs.snapshots_save{filename = 'nope', listener = f}\n"
                + "gpgs.snapshots_open{filename = 'new', create = true, listener = function(e) print('new', e.data.contents) end}").output();
        // The missing-argument errors print before the lookups of the earlier calls, and open with
        // create on a new name gives empty contents rather than nil.
        assertTrue(out.endsWith("listener\tsnapshots\terror\topen\tno_filename\tnil\n"
                + "listener\tsnapshots\terror\tsave\tno_contents\tnil\n"
                + "listener\tsnapshots\terror\topen\tSNAPSHOT_NOT_FOUND\tnil\n"
                + "listener\tsnapshots\terror\tsave\t26570: snapshot not found: nope\tnil\n"
                + "new\t\n"));
    }

    @Test
    public void savedGamesScreenIsStarted() throws Exception {
        LuaRun run = signedIn("g13@example.com", "gpgs.snapshots_show{title = 'Saves', allow_add = true, limit = 3}");
        Intent screen = started(run);
        assertEquals("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT", screen.getAction());
        assertEquals("Saves", screen.getStringExtra("title"));
        assertTrue(run.output().endsWith("event\tsnapshots\tsuccess\tshow\tnil\tnil\n"));
    }

    @Test
    public void debugModePrintsThePluginsDebugLinesAndParams() throws Exception {
        String out = new LuaRun(G + "gpgs.SetDebugMode(true)\n"
                + "gpgs.parse_params{t_silent = true, t_silent_string = 'true', f_silent_int = 0, t_silent_int = '12'}\n"
                + "gpgs.SetDebugMode(false)").output();
        assertTrue(out.contains("plugin.gpgs 1.04: parse_params\n"));
        assertTrue(out.contains("lua_utils: param t_silent_string = true\n"));
        // Traced through lua_params: '12' is false as a boolean, since only 'true' counts; 0 gives
        // false, or "0" as a string because whole numbers lose their decimal part. As integers, a
        // missing key and 'true' give null.
        String[] expected = {"boolean test:", "t_silent: true", "t_silent_string: true", "f_silent_int: false",
                "t_silent_int: false", "string test:", "t_silent: true", "f_silent_int: 0", "t_silent_int: 12",
                "integer test:", "f_silent: null", "t_silent_string: null", "f_silent_int: 0", "t_silent_int: 12"};
        int from = 0;
        for (String line : expected) {
            // Each search starts at the previous match, so the lines must appear in this order,
            // and a line repeated in two sections, such as t_silent: true, must match once in each
            // section.
            from = out.indexOf("plugin.gpgs 1.04: " + line + "\n", from);
            assertTrue(line, from >= 0);
        }
        // A script that does not turn debug mode on prints no plugin lines.
        assertFalse(new LuaRun(G + "gpgs.parse_params{}").output().contains("plugin.gpgs"));
    }

    @Test
    public void parseParamsCallsTheFunctionParam() throws Exception {
        String out = new LuaRun(G + "gpgs.parse_params{function_param = function(e)\n"
                + "  print(e.name, e.action, e.bool, e.num, type(e.num)) end}").output();
        // function_param is called with a fixed event, and its num arrives as a Lua number, not a
        // string.
        assertEquals("callback\ttest\ttrue\t44\tnumber\n", out);
    }
}
