/*
 * Runs the Lua mobvista module end to end and checks what it prints. Each test puts M in front of
 * its script; M requires the module and prints every MobvistaEvent as type, status and info. The
 * script then runs through LuaRun, and the captured console text is compared with the expected
 * text. In every expected string the script's own prints come before all event lines, so events
 * reach Lua only after the script has returned, when output() lets the main looper run.
 */
package com.cydenia.bubbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mobvista.msdk.out.MobVistaSDKFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobvistaTest {
    /**
     * The listener prints fields joined by tabs, and Lua prints an absent info as nil, so most
     * expected event lines end in a tab and nil.
     */
    private static final String M = "local m = require 'plugin.cydenia.lib_ads.mobvista'\n"
            + "Runtime:addEventListener('MobvistaEvent', function(e) print('event', e.type, e.status, e.info) end)\n";

    /**
     * Each call launches a new activity for a fresh script, so module state kept in Lua does not
     * carry over between calls.
     */
    private static String run(String lua) throws Exception {
        return new LuaRun(M + lua).output();
    }

    @Test
    public void initReturnsTrueAndGivesConsentOnlyWhenRequested() throws Exception {
        // The first value init returns is true; startsWith ignores anything printed after it.
        assertTrue(run("print('init', m.init('app', 'key', true, true))").startsWith("init\ttrue\n"));
        assertEquals(Integer.valueOf(1), MobVistaSDKFactory.getMobVistaSDK().getUserPrivateInfoType("authority_all_info"));
        // With the last flag false, the earlier consent is left alone, so the value still reads 1
        // after this call.
        run("m.init('app', 'key', false, false)");
        assertEquals(Integer.valueOf(1), MobVistaSDKFactory.getMobVistaSDK().getUserPrivateInfoType("authority_all_info"));
        // With the last flag true, the false consent is applied and the value becomes 0.
        run("m.init('app', 'key', false, true)");
        assertEquals(Integer.valueOf(0), MobVistaSDKFactory.getMobVistaSDK().getUserPrivateInfoType("authority_all_info"));
    }

    @Test
    public void interstitialIsLoadedShownAndClosed() throws Exception {
        String out = run("m.init('app', 'key') m.load_interstitial('u1') m.show_interstitial()");
        assertEquals("event\tinterstitial\tloaded\tnil\nevent\tinterstitial\topened\tnil\n"
                + "event\tinterstitial\tclosed\tnil\n", out);
    }

    @Test
    public void skippableVideoIsLoadedShownOnceAndClosed() throws Exception {
        // The second load_skippable_video finds a video already loaded, and the second
        // show_skippable_video finds none left.
        String out = run("m.init('app', 'key') print('before', m.is_skippable_video_loaded())\n"
                + "m.load_skippable_video('u3') print('loaded', m.is_skippable_video_loaded())\n"
                + "m.load_skippable_video('u3')\n"
                + "m.show_skippable_video() print('shown', m.is_skippable_video_loaded()) m.show_skippable_video()");
        // Skippable video events carry the type interstitial. The repeated load still reports
        // loaded, with info already_loaded, and the second show adds no event.
        assertEquals("before\tfalse\nloaded\ttrue\nshown\tfalse\n"
                + "event\tinterstitial\tloaded\tnil\nevent\tinterstitial\tloaded\talready_loaded\n"
                + "event\tinterstitial\topened\tnil\nevent\tinterstitial\tclosed\tnil\n", out);
    }

    @Test
    public void rewardedVideoIsLoadedShownAndFinished() throws Exception {
        String out = run("m.init('app', 'key') print('before', m.is_video_loaded())\n"
                + "m.load_video('u2') print('loaded', m.is_video_loaded()) m.load_video('u2')\n"
                + "m.show_video('coins') print('shown', m.is_video_loaded())");
        // show_video('coins') yields started then finished, and afterwards is_video_loaded is
        // false again.
        assertEquals("before\tfalse\nloaded\ttrue\nshown\tfalse\n"
                + "event\trewardedVideo\tloaded\tnil\nevent\trewardedVideo\tloaded\talready_loaded\n"
                + "event\trewardedVideo\tshow_video_started\tnil\nevent\trewardedVideo\tshow_video_finished\tnil\n", out);
    }

    @Test
    public void loadsBeforeInitFindNoAds() throws Exception {
        String out = run("m.load_interstitial('u1') m.load_video('u2') m.load_skippable_video('u3') m.show_interstitial()");
        // Before init, the interstitial load reports noads with no info, while both video loads
        // give the not-initialized message as info. Showing with nothing loaded gives show_error.
        assertEquals("event\tinterstitial\tnoads\tnil\n"
                + "event\trewardedVideo\tnoads\tMobVista SDK is not initialized\n"
                + "event\tinterstitial\tnoads\tMobVista SDK is not initialized\n"
                + "event\tinterstitial\tshow_error\tno interstitial loaded\n", out);
    }

    @Test
    public void debugModePrintsThePluginsDebugLines() throws Exception {
        // Without debug mode the module prints nothing at all.
        assertEquals("", run("m.init('app', 'key')"));
        assertTrue(run("m.SetDebugMode(true) m.init('app', 'key') m.SetDebugMode(false)").contains("plugin.mobvista 1.07: init app_id: app\n"));
    }
}
