/*
 * Bridges a Lua app to the Mobvista ad SDK for three formats: interstitials, skippable
 * interstitial videos and rewarded videos. When Lua requires the library, invoke registers a table
 * of functions. Each function checks for a Corona activity and queues its SDK work onto the UI
 * thread. It returns true to Lua at once, or false when there is no activity. Results arrive later
 * through the SDK listener callbacks, which build a string map with provider, type, status and
 * sometimes info, and send it as a MobvistaEvent runtime event. The outer instance holds one
 * handler per format plus the skippable-ready flag, and these are shared by every inner function
 * and listener class; a show call displays an ad only after the matching load call has created its
 * handler.
 */
package plugin.cydenia.lib_ads.mobvista;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.interstitialvideo.out.InterstitialVideoListenr;
import com.mobvista.msdk.interstitialvideo.out.MVInterstitialVideoHandler;
import com.mobvista.msdk.out.InterstitialListener;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.RewardVideoListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves both as the Lua entry point and as the runtime lifecycle listener. One instance owns all
 * three ad handlers, so their state lasts for the life of this object.
 */
public class LuaLoader implements CoronaRuntimeListener, JavaFunction {

    /**
     * Prefix written before every debug line printed by print_debug.
     */
    private static final String TAG = "plugin.mobvista 1.07";
    private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.mobvista 1.07";
    /**
     * Lua registry reference, with -1 meaning none is held; onExiting releases it and sets it back
     * to -1.
     */
    private int fListener = -1;
    /**
     * Starts false, so print_debug prints nothing until Lua calls SetDebugMode(true).
     */
    private boolean debug_mode = false;
    /**
     * Readiness of the skippable video, tracked here instead of being asked of its handler. It is
     * set true on load success, and false on load failure and just before a show.
     * is_skippable_video_loaded, load_skippable_video and show_skippable_video all read it.
     */
    private boolean skippable_video_ready = false;

    /**
     * Each handler stays null until the first matching load call creates it on the UI thread, and
     * is then reused, so the ad unit id from that first call stays in effect.
     */
    private MVInterstitialHandler interstitial;
    private MVRewardVideoHandler rewarded_video;
    private MVInterstitialVideoHandler skippable_video;

    public LuaLoader() {
        // Registering in the constructor makes Corona deliver lifecycle callbacks such as
        // onExiting to this instance.
        CoronaEnvironment.addRuntimeListener(this);
    }

    private void print_debug(String message) {
        if(debug_mode) System.out.println(TAG + ": " + message);
    }

    @Override
    public int invoke(LuaState L) {
        // Corona calls this when Lua requires the plugin, with the library name as argument 1. The
        // names Lua sees come from each class's getName, not from the order of this array.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new init(),
                //interstitial ads
                new show_interstitial(),
                new load_interstitial(),
                //skippable video ads
                new load_skippable_video(),
                new show_skippable_video(),
                new is_skippable_video_loaded(),
                //rewarded videos
                new load_video(),
                new show_video(),
                new is_video_loaded(),
                new SetDebugMode()
        };

        String libName = L.toString( 1 );
        // register builds a module table of these functions under libName and leaves it on the
        // stack, so returning 1 hands that table back to require.
        L.register(libName, luaFunctions);
        return 1;
    }

    //on exit
    @Override
    public void onExiting(CoronaRuntime runtime) {
        print_debug("onExiting");
        // Frees the registry slot held in fListener so it is not kept past runtime exit.
        CoronaLua.deleteRef( runtime.getLuaState(), fListener );
        fListener = -1;

    }

    //unused
    @Override
    public void onLoaded(CoronaRuntime runtime) {
        print_debug("onLoaded");
    }

    //unused
    @Override
    public void onResumed(CoronaRuntime runtime) {
        print_debug("onResumed");
    }

    //unused
    @Override
    public void onStarted(CoronaRuntime runtime) {
        print_debug("onStarted");
    }

    //unused
    @Override
    public void onSuspended(CoronaRuntime runtime) {
        print_debug("onSuspended");
    }

    //--------------------------------------------------------
    // SET DEBUG MODE
    //--------------------------------------------------------
    private class SetDebugMode implements NamedJavaFunction {

        @Override
        public String getName() {
            return "SetDebugMode";
        }

        @Override
        public int invoke(LuaState L) {
            // Reads argument 1 with no fallback value, unlike the optional arguments of the other
            // functions.
            debug_mode = L.checkBoolean(1);
            return 0;
        }
    }

    /*******************************************************************************
     s k i p p a b l e   v i d e o
     *******************************************************************************/

    private class skippableVideoListener implements InterstitialVideoListenr {

        /**
         * Every event from this listener reports type interstitial, the same type that
         * interstitialListener uses, so the statuses from both formats reach Lua under one type.
         * Load success sets the ready flag that show_skippable_video requires before it calls
         * show.
         */
        public void onVideoLoadSuccess(String unitId) {
            print_debug("skippable onVideoLoadSuccess");
            skippable_video_ready=true;

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "loaded");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        public void onVideoLoadFail(String errorMsg) {
            print_debug("skippable onVideoLoadFail: "+errorMsg);
            // With the flag false, show_skippable_video skips the show, and the next
            // load_skippable_video starts a fresh load instead of reporting already_loaded.
            skippable_video_ready=false;

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "noads");
            coronaEvent.put("info", errorMsg);

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);

        }

        public void onAdShow() {
            print_debug("skippable onAdShow");

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "opened");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        public void onAdClose(boolean isCompleteView) {
            // isCompleteView is only logged; the closed event looks the same whether the video was
            // watched to the end or skipped.
            print_debug("skippable onAdClose - isCompleteView: " + isCompleteView);

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "closed");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);

        }

        public void onShowFail(String errorMsg) {
            // show_skippable_video has already cleared the ready flag, so another load is needed
            // before the next show can do anything.
            print_debug("skippable onShowFail: "+errorMsg);

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "show_video_error");
            coronaEvent.put("info", errorMsg);

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        public void onVideoAdClicked(String unitId) {
            print_debug("skippable onVideoAdClicked");

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "clicked");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

    }

    //--------------------------------------------------------
    // IS_SKIPPABLE_VIDEO_LOADED
    //--------------------------------------------------------
    private class is_skippable_video_loaded implements NamedJavaFunction {

        @Override
        public String getName() {
            return "is_skippable_video_loaded";
        }

        @Override
        public int invoke(LuaState L) {
            // Answers from the ready flag, not from the SDK; with no activity it reports false
            // whatever the flag holds.
            print_debug("is_skippable_video_loaded");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug( "No activity");
                L.pushBoolean(false);
                return 1;
            }

            // The flag is written by SDK callbacks and UI-thread runnables, so this value reflects
            // the last of those that ran before this call.
            L.pushBoolean(skippable_video_ready);

            return 1;
        }
    }

    //--------------------------------------------------------
    //            SHOW_SKIPPABLE_VIDEO
    //--------------------------------------------------------

    private class show_skippable_video implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show_skippable_video";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("show_skippable_video");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug( "No activity");
                L.pushBoolean(false);
                return 1;
            }
            // The show runs later on the UI thread, and Lua receives true before it happens, so
            // true means only that the request was queued.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The flag is cleared before show(). A second show_skippable_video call
                        // before the next successful load then finds it false and does nothing,
                        // instead of showing again. If no load ever succeeded, the runnable does
                        // nothing and sends no event.
                        if (skippable_video_ready) {
                            skippable_video_ready = false;
                            skippable_video.show();
                        }
                    } catch (Exception e) {
                        // Exceptions from the SDK call are caught and printed here so they do not
                        // escape the UI-thread runnable.
                        e.printStackTrace();
                    }
                }
            });

            L.pushBoolean(true);

            return 1;
        }
    }

    //--------------------------------------------------------
    //            LOAD_SKIPPABLE_VIDEO
    //--------------------------------------------------------

    private class load_skippable_video implements NamedJavaFunction {

        @Override
        public String getName() {
            return "load_skippable_video";
        }

        @Override
        public int invoke(LuaState L) {
            // If argument 1 is missing, the fallback "" is used as the ad unit id.
            final String ad_unit_id = L.checkString(1,"");
            print_debug("load_skippable_video ad_unit_id: "+ad_unit_id);

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug( "No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The handler is built only on the first call. For example,
                    // load_skippable_video("A") creates a handler for A, and a later
                    // load_skippable_video("B") reuses A's handler and ignores "B".
                    if (skippable_video == null) {
                        print_debug("create MVInterstitialVideoHandler skippable");
                        skippable_video = new MVInterstitialVideoHandler(activity, ad_unit_id);
                        // The listener is attached right after creation, before the first load()
                        // call, so the load-result callback reaches skippableVideoListener.
                        skippable_video.setRewardVideoListener(new skippableVideoListener());
                    } else {
                        print_debug("existing MVRewardVideoHandler skippable");
                    }
                    // If an earlier load succeeded and nothing has been shown since, no new load
                    // is made. Instead a loaded event marked already_loaded is sent at once, so
                    // Lua sees the same loaded status either way.
                    if (!skippable_video_ready) {
                        print_debug("load new");
                        skippable_video.load();
                    } else {
                        print_debug("already loaded");

                        Map<String, String> coronaEvent = new HashMap<>();
                        coronaEvent.put("provider", "mobvista");
                        coronaEvent.put("type", "interstitial");
                        coronaEvent.put("status", "loaded");
                        coronaEvent.put("info", "already_loaded");

                        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
                    }
                }
            });

            L.pushBoolean(true);

            return 1;
        }
    }

    /*******************************************************************************
     r e w a r d e d   v i d e o s
     *******************************************************************************/

    private class rewardedVideoListener implements RewardVideoListener {

        /**
         * Rewarded readiness is not tracked here, because load_video, show_video and
         * is_video_loaded ask the handler directly through isReady.
         */
        public void onVideoLoadSuccess(String unitId) {
            print_debug("rewarded onVideoLoadSuccess");

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "loaded");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        public void onVideoLoadFail(String errorMsg) {
            print_debug("rewarded onVideoLoadFail: "+errorMsg);

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "noads");
            coronaEvent.put("info", errorMsg);

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);

        }

        public void onAdShow() {
            print_debug("rewarded onAdShow");

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "rewardedVideo");
            // Rewarded start reports show_video_started, where the interstitial formats report
            // opened.
            coronaEvent.put("status", "show_video_started");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        public void onAdClose(boolean isCompleteView, String RewardName, float RewardAmout) {
            print_debug("rewarded onAdClose");
            // The reward name and amount go only to the debug log; no event field carries them.
            print_debug("reward info: RewardName: " + RewardName + " RewardAmout: " + RewardAmout);

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "rewardedVideo");
            // For example, a video watched to the end gives isCompleteView true and sends
            // show_video_finished, while one closed early sends show_video_aborted. This status is
            // the only completion signal Lua receives.
            if(isCompleteView) coronaEvent.put("status", "show_video_finished");
            else coronaEvent.put("status", "show_video_aborted");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);

        }

        public void onShowFail(String errorMsg) {
            // Reports show_video_error, the same status the skippable listener uses for its show
            // failures, with the SDK message in info.
            print_debug("rewarded onShowFail: "+errorMsg);

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "show_video_error");
            coronaEvent.put("info", errorMsg);

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        public void onVideoAdClicked(String unitId) {
            print_debug("rewarded onVideoAdClicked");

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "rewardedVideo");
            coronaEvent.put("status", "clicked");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

    }

    //--------------------------------------------------------
    //            IS_VIDEO_LOADED
    //--------------------------------------------------------
    private class is_video_loaded implements NamedJavaFunction {

        @Override
        public String getName() {
            return "is_video_loaded";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("is_video_loaded");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug( "No activity");
                L.pushBoolean(false);
                return 1;
            }

            // ready starts false, so before any load_video has created the handler the result is
            // false and isReady is not called. This check runs on the calling thread, not through
            // runOnUiThread.
            boolean ready=false;
            if(rewarded_video!=null) ready=rewarded_video.isReady();

            L.pushBoolean(ready);

            return 1;
        }
    }

    //--------------------------------------------------------
    //            SHOW_VIDEO
    //--------------------------------------------------------

    private class show_video implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show_video";
        }

        @Override
        public int invoke(LuaState L) {
            // Argument 1 is passed to the SDK's show call as the reward id; if it is missing, ""
            // is passed.
            final String reward_id = L.checkString(1,"");
            print_debug("show_video reward_id: "+reward_id);

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug( "No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Readiness is checked again on the UI thread when the show actually runs.
                        // If no ad is ready, nothing is shown and no event is sent, even though
                        // Lua already got true. Exceptions are caught and printed.
                        if (rewarded_video.isReady()) {
                            rewarded_video.show(reward_id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            L.pushBoolean(true);

            return 1;
        }
    }

    //--------------------------------------------------------
    //            LOAD_VIDEO
    //--------------------------------------------------------

    private class load_video implements NamedJavaFunction {

        @Override
        public String getName() {
            return "load_video";
        }

        @Override
        public int invoke(LuaState L) {
            final String ad_unit_id = L.checkString(1,"");
            print_debug("load_video ad_unit_id: "+ad_unit_id);

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug( "No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The handler is built once, as with the skippable video, so the first ad unit
                    // id stays in effect for later calls.
                    if(rewarded_video==null) {
                        print_debug("create MVRewardVideoHandler");
                        rewarded_video = new MVRewardVideoHandler(activity, ad_unit_id);
                        rewarded_video.setRewardVideoListener(new rewardedVideoListener());
                    } else {
                        print_debug("existing MVRewardVideoHandler");
                    }
                    // Here readiness comes from the handler's isReady, not from a flag. An ad that
                    // is already loaded produces an already_loaded event instead of a second load.
                    if(!rewarded_video.isReady()) {
                        print_debug("load new");
                        rewarded_video.load();
                    } else {
                        print_debug("already loaded");

                        Map<String, String> coronaEvent = new HashMap<>();
                        coronaEvent.put("provider", "mobvista");
                        coronaEvent.put("type", "rewardedVideo");
                        coronaEvent.put("status", "loaded");
                        coronaEvent.put("info", "already_loaded");

                        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
                    }
                }
            });

            L.pushBoolean(true);

            return 1;
        }
    }

    /*******************************************************************************
     i n t e r s t i t i a l   a d s
     *******************************************************************************/

    private class interstitialListener implements InterstitialListener {

        //unit load success
        @Override
        public void onInterstitialLoadSuccess() {
            // Interstitial callbacks map SDK results to the same MobvistaEvent shape, always with
            // type interstitial.
            print_debug("onInterstitialLoadSuccess");

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "loaded");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        //unit load fail
        @Override
        public void onInterstitialLoadFail(String errorMsg) {
            print_debug("onInterstitialLoadFail errorMsg: "+errorMsg);

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            // The failure event carries no info field, so the SDK error text appears only in the
            // debug log.
            coronaEvent.put("status", "noads");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        //unit is closed
        @Override
        public void onInterstitialClosed() {
            print_debug("onInterstitialClosed");

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "closed");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        //unit is opened
        @Override
        public void onInterstitialShowSuccess() {
            print_debug("onInterstitialShowSuccess");

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "opened");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        //unit show fail
        @Override
        public void onInterstitialShowFail(String errorMsg) {
            print_debug("onInterstitialShowFail errorMsg: "+errorMsg);

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            // The interstitial show failure uses status show_error, while both video formats use
            // show_video_error.
            coronaEvent.put("status", "show_error");
            coronaEvent.put("info", errorMsg);

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

        //unit clicked
        @Override
        public void onInterstitialAdClick() {
            print_debug("onInterstitialAdClick");

            Map<String, String> coronaEvent = new HashMap<>();
            coronaEvent.put("provider", "mobvista");
            coronaEvent.put("type", "interstitial");
            coronaEvent.put("status", "clicked");

            BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
        }

    } // end Class interstitialListener

    //--------------------------------------------------------
    //            SHOW INTERSTITIAL
    //--------------------------------------------------------

    private class show_interstitial implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show_interstitial";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("show_interstitial");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug( "No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Before any load_interstitial has run, interstitial is null and this does
                    // nothing, yet Lua still received true.
                    if(interstitial!=null) interstitial.show();
                }
            });

            L.pushBoolean(true);

            return 1;
        }
    }

    //--------------------------------------------------------
    //            LOAD INTERSTITIAL
    //--------------------------------------------------------

    private class load_interstitial implements NamedJavaFunction {

        @Override
        public String getName() {
            return "load_interstitial";
        }

        @Override
        public int invoke(LuaState L) {
            final String ad_unit_id = L.checkString(1,"");
            print_debug("load_interstitial ad_unit_id: "+ad_unit_id);

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug( "No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {

                    if(interstitial==null) {
                        print_debug("create MVInterstitialHandler");
                        // The interstitial handler takes its ad unit id from a properties map
                        // under the key unit_id, not as a constructor argument.
                        HashMap<String, Object> properties = new HashMap<>();
                        properties.put("unit_id", ad_unit_id);
                        interstitial = new MVInterstitialHandler(activity, properties);
                        interstitial.setInterstitialListener(new interstitialListener());
                    } else {
                        print_debug("existing MVInterstitialHandler");
                    }

                    // Preload runs on every call, including calls that reuse the handler. There is
                    // no readiness check here, so this format never sends an already_loaded event.
                    interstitial.preload();

                }
            });

            L.pushBoolean(true);

            return 1;
        }
    }

    //--------------------------------------------------------
    //            INIT PLUGIN
    //--------------------------------------------------------

    private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            // Arguments are app id, API key, consent value and whether to apply consent. Missing
            // strings become "" and missing booleans become false.
            final String app_id = L.checkString(1,"");
            final String api_key = L.checkString(2,"");
            final boolean gdpr_consent = L.checkBoolean(3,false);
            final boolean gdpr_request = L.checkBoolean(4,false);
            print_debug("init app_id: "+app_id);

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug( "No activity");
                L.pushBoolean(false);
                return 1;
            }

            // INITIALIZATION
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                    // The SDK builds its configuration map from the app id and key; the app
                    // package name is then added under applicationID.
                    Map<String, String> map = sdk.getMVConfigurationMap(app_id, api_key);
                    map.put("applicationID", CoronaEnvironment.getApplicationContext().getPackageName());

                    print_debug("is gdpr_request: "+gdpr_request);
                    // Consent is applied only when gdpr_request is true. For example, init(id,
                    // key, true, true) passes 1 for authority_all_info, init(id, key, false, true)
                    // passes 0, and init(id, key, true, false) makes no consent call.
                    if(gdpr_request) {
                        print_debug("set gdpr consent to: "+gdpr_consent);
                        if(gdpr_consent) sdk.setUserPrivateInfoType(activity, "authority_all_info", 1);
                        else sdk.setUserPrivateInfoType(activity, "authority_all_info", 0);
                    }

                    // Within this runnable the consent call, when made, always comes before
                    // initialisation.
                    sdk.init(map, activity);

                }
            });

            // True is returned before the runnable runs, and init sends no event, so Lua gets no
            // completion signal for initialisation from this code.
            L.pushBoolean(true);

            return 1;
        }
    }

}
