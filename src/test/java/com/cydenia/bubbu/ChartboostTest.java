/*
 * Runs Lua scripts against the Chartboost global and compares what they print with the expected
 * text; Lua's print joins its arguments with tabs and ends with a newline. The shared listener
 * prints each ChartboostEvent and, when an ad is loaded, checks isLoaded and shows it, so one load
 * drives the whole loaded, opened, closed sequence.
 */
package com.cydenia.bubbu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartboostTest {
    /**
     * On closed, isLoaded is printed again to check that the shown ad no longer counts as loaded.
     */
    private static final String LISTEN = "Runtime:addEventListener('ChartboostEvent', function(e)\n"
            + "  print('event', e.provider, e.status)\n"
            + "  if e.status == 'loaded' then print('isLoaded', Chartboost('isLoaded')) Chartboost('show') end\n"
            + "  if e.status == 'closed' then print('isLoaded', Chartboost('isLoaded')) end\n"
            + "end)\n";

    @Test
    public void loadedInterstitialIsShownAndClosed() throws Exception {
        // on_pause and on_resume add no lines: the expected text is the same as in the coroutine
        // test, which does not call them.
        String out = new LuaRun(LISTEN + "Chartboost('init', 'app', 'sig') Chartboost('load')\n"
                + "Chartboost('on_pause') Chartboost('on_resume')").output();
        assertEquals("event\tchartboost\tloaded\nisLoaded\ttrue\nevent\tchartboost\topened\n"
                + "event\tchartboost\tclosed\nisLoaded\tfalse\n", out);
    }

    @Test
    public void actionsQueuedOffTheUiThreadKeepTheirOwnArguments() throws Exception {
        // A coroutine runs on a thread of its own here, as Corona's Lua runs off the UI thread, so
        // both actions wait for the UI thread.
        String out = new LuaRun(LISTEN + "coroutine.wrap(function() Chartboost('init', 'app', 'sig') Chartboost('load') end)()").output();
        assertEquals("event\tchartboost\tloaded\nisLoaded\ttrue\nevent\tchartboost\topened\n"
                + "event\tchartboost\tclosed\nisLoaded\tfalse\n", out);
    }

    @Test
    public void withoutSignatureLoadFindsNoAds() throws Exception {
        // An empty signature gives a single noads event, and the listener prints isLoaded only for
        // loaded and closed.
        String out = new LuaRun(LISTEN + "Chartboost('init', 'app', '') Chartboost('load')").output();
        assertEquals("event\tchartboost\tnoads\n", out);
    }

    @Test
    public void beforeInitCallsAnswerWithoutTheSdk() throws Exception {
        // select('#', ...) counts returned values: before init, back_button and a call with no
        // action return none, and load and show send no events; after init, back_button returns
        // false.
        String out = new LuaRun(LISTEN + "print('isLoaded', Chartboost('isLoaded'))\n"
                + "print('back', select('#', Chartboost('back_button')))\n"
                + "Chartboost('load') Chartboost('show')\n"
                + "print('no argument', select('#', Chartboost()))\n"
                + "Chartboost('init', 'app', 'sig') print('back after init', Chartboost('back_button'))").output();
        assertEquals("isLoaded\tfalse\nback\t0\nno argument\t0\nback after init\tfalse\n", out);
    }
}
