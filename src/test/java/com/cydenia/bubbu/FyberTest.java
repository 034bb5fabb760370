/*
 * Drives the Fyber global from Lua scripts under Robolectric and checks the printed events, the ad
 * screens started for a result, and the banner views placed on the activity's overlay. answer()
 * hands a result code and extras back to an ad screen as its closing would, and the printed
 * statuses show how each result is mapped. Loaded intents live in static fields, so each test, and
 * each loop case, starts by clearing them.
 */
package com.cydenia.bubbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.fyber.ads.interstitials.InterstitialAdCloseReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FyberTest {
    /**
     * Status and extras are wrapped in brackets so that empty strings show as []; a nil there
     * would make the concatenation raise a Lua error.
     */
    private static final String LISTEN = "Runtime:addEventListener('FyberEvent', function(e)\n"
            + "  print('event', e.provider, e.type, e.status, e.info)\n"
            + "end)\n"
            + "Runtime:addEventListener('interstitialClose', function(e)\n"
            + "  print('interstitialClose', '[' .. e.status .. ']', '[' .. e.extras .. ']')\n"
            + "end)\n";

    @Before
    public void nothingLoaded() {
        // loaded ads are kept in static fields, which outlive one test's app
        FyberLuaFunction.interstitial_intent = null;
        FyberLuaFunction.video_intent = null;
    }

    /** Gives the ad screen's result as the user would, and returns what Lua printed. */
    private static String answer(LuaRun run, int resultCode, Intent data) {
        // The script must have started an ad screen, since started would otherwise be null.
        IntentForResult started = shadowOf(run.activity).getNextStartedActivityForResult();
        shadowOf(run.activity).receiveResult(started.intent, resultCode, data);
        return run.output();
    }

    @Test
    public void interstitialIsLoadedShownAndClosed() throws Exception {
        LuaRun run = new LuaRun(LISTEN + "Fyber('init', 'app', 'token') Fyber('load_interstitial') Fyber('show_interstitial')");
        String out = answer(run, Activity.RESULT_OK,
                new Intent().putExtra("AD_STATUS", InterstitialAdCloseReason.ReasonUserClosedAd));
        // The loaded event has no info, and the close reason's enum name becomes the info of the
        // closed event.
        assertEquals("event\tfyber\tinterstitial\tloaded\tnil\n"
                + "event\tfyber\tinterstitial\tshow_interstitial_closed\tReasonUserClosedAd\n", out);
    }

    @Test
    public void interstitialErrorCarriesItsMessage() throws Exception {
        LuaRun run = new LuaRun(LISTEN + "Fyber('init', 'app', 'token') Fyber('load_interstitial') Fyber('show_interstitial')");
        String out = answer(run, Activity.RESULT_OK, new Intent()
                .putExtra("AD_STATUS", InterstitialAdCloseReason.ReasonError).putExtra("ERROR_MESSAGE", "no fill"));
        // With ReasonError the status becomes show_interstitial_error, and the ERROR_MESSAGE extra
        // is passed as info.
        assertEquals("event\tfyber\tinterstitial\tloaded\tnil\n"
                + "event\tfyber\tinterstitial\tshow_interstitial_error\tno fill\n", out);
    }

    @Test
    public void videoResultsAreReportedByEngagementStatus() throws Exception {
        // Each pair maps an ENGAGEMENT_STATUS extra to the status that the rewardedVideo event
        // should carry; for example, CLOSE_ABORTED maps to show_video_aborted.
        String[][] cases = {{"CLOSE_FINISHED", "show_video_finished"}, {"CLOSE_ABORTED", "show_video_aborted"},
                {"ERROR", "show_video_error"}};
        for (String[] c : cases) {
            nothingLoaded();
            LuaRun run = new LuaRun(LISTEN + "Fyber('init', 'app', 'token') Fyber('load_video') Fyber('show_video')");
            String out = answer(run, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", c[0]));
            assertEquals("event\tfyber\trewardedVideo\tloaded\tnil\nevent\tfyber\trewardedVideo\t" + c[1] + "\tnil\n", out);
        }
    }

    @Test
    public void cancelledAdScreenSendsNothingAndMustBeLoadedAgain() throws Exception {
        LuaRun run = new LuaRun(LISTEN + "Fyber('init', 'app', 'token') Fyber('load_video') Fyber('show_video')");
        // RESULT_CANCELED adds no line after the loaded event, and it clears the loaded video
        // intent, so a later show needs a new load.
        assertEquals("event\tfyber\trewardedVideo\tloaded\tnil\n", answer(run, Activity.RESULT_CANCELED, null));
        assertNull(FyberLuaFunction.video_intent);
    }

    @Test
    public void showWithNothingLoadedRequestsOneAndSendsInterstitialClose() throws Exception {
        String out = new LuaRun(LISTEN + "Fyber('init', 'app', 'token') Fyber('show_interstitial')").output();
        // Showing with nothing loaded starts a load, whose loaded event follows, and it sends
        // interstitialClose with empty status and extras.
        assertEquals("event\tfyber\tinterstitial\tloaded\tnil\ninterstitialClose\t[]\t[]\n", out);
    }

    @Test
    public void untilInitSucceedsEveryCallOnlyTriesInit() throws Exception {
        String out = new LuaRun(LISTEN + "Fyber('init', '', 'token') Fyber('load_interstitial')\n"
                + "Fyber('load_video', 'app', 'token') Fyber('load_video')").output();
        // Only one loaded event is expected: after init fails on the empty app id,
        // load_interstitial does nothing, the first load_video, given the ids, only initialises,
        // and the second load_video loads.
        assertEquals("event\tfyber\trewardedVideo\tloaded\tnil\n", out);
    }

    @Test
    public void bannerIsPlacedHiddenShownAndDestroyed() throws Exception {
        for (String position : new String[] {"top", "bottom"}) {
            LuaRun run = new LuaRun(LISTEN + "Fyber('init', 'app', 'token') Fyber('create_banner', '" + position + "')");
            assertEquals("event\tfyber\tbanner\tloaded\tnil\n", run.output());
            FrameLayout overlay = run.activity.getOverlayView();
            View banner = overlay.getChildAt(0);
            int vertical = position.equals("top") ? Gravity.TOP : Gravity.BOTTOM;
            // For top the expected gravity is TOP | CENTER_HORIZONTAL, and for bottom it is BOTTOM
            // | CENTER_HORIZONTAL.
            assertEquals(vertical | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
            assertEquals(View.VISIBLE, banner.getVisibility());

            // Each later script is a new run that calls init again, yet the banner view from the
            // first run still changes, so the banner outlives a run.
            run = new LuaRun("Fyber('init', 'app', 'token') Fyber('hide_banner')");
            assertEquals(View.GONE, banner.getVisibility());
            run = new LuaRun("Fyber('init', 'app', 'token') Fyber('show_banner')");
            assertEquals(View.VISIBLE, banner.getVisibility());
            new LuaRun("Fyber('init', 'app', 'token') Fyber('destroy_banner')");
            // destroy_banner detaches the view from the overlay, which leaves it with no parent.
            assertNull(banner.getParent());
        }
    }
}
