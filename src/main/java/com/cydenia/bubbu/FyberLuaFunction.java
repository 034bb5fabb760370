/*
 * Bridges a Lua function named "Fyber" to the Fyber SDK for interstitials, rewarded videos and a
 * banner, running every action on the activity's UI thread and returning nothing to Lua directly.
 * Load requests go to the two RequestCallback objects, which cache the ad's Intent in static
 * fields or clear it, and report "loaded" or "noads" as "FyberEvent" runtime events. A show action
 * starts the cached Intent for a result under a request code from registerActivityResultHandler.
 * The matching handler then unregisters itself, clears the Intent and reports how the ad ended.
 * The banner view is added to Corona's overlay view, and its listener reports banner events and
 * applies the remembered visibility once it loads.
 */
package com.cydenia.bubbu;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.cydenia.utils.BL_Events;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.banners.BannerAd;
import com.fyber.ads.banners.BannerAdListener;
import com.fyber.ads.banners.BannerAdView;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.FyberLogger;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

public class FyberLuaFunction implements NamedJavaFunction 
{
    /**
     * Set when a load succeeds and cleared on "noads", on a request error, or when the show result
     * comes back. A non-null value means "show_video" can start it.
     */
    protected static Intent video_intent = null;
    protected static Intent interstitial_intent = null;
    /**
     * Set when an ad is shown and cleared when a request error or a show with nothing cached
     * unregisters it from the activity.
     */
    protected static CoronaVideoHandler corona_video_handler = null;
    protected static CoronaInterstitialHandler corona_interstitial_handler = null;
    /**
     * Request codes returned by registerActivityResultHandler. The handlers compare the incoming
     * code against them before reporting a result.
     */
    private static int interstitial_request_code = 0;
    private static int rewarded_video_request_code = 0;
    private static BannerAdView bannerAdView = null;
    /**
     * Remembers the requested visibility, so a banner that finishes loading later is shown or
     * hidden to match.
     */
    private static boolean banner_visibility = false;
    private static final String TAG = "FYBER_SDK_LOG";
    /**
     * Per instance, unlike the static ad state. "init" resets it, and any action arriving while it
     * is false starts the SDK instead of doing its own work.
     */
    private boolean fyber_initialized = false;

    public static Map<String,Object> returnConfigs(){
        Map<String,Object> config_params = new HashMap<String,Object>();

        config_params.put("addTestDevice", "YOUR_TEST_DEVICE_ID");

        return config_params;
    }

    @Override
	public String getName()
    {
		return "Fyber";
	}

    /**
     * Does nothing when there is no banner view. Otherwise it records the mode in
     * banner_visibility and applies it to the view.
     */
    private static void show_hide_banner(Boolean banner_mode)
    {
        if (bannerAdView != null)
        {
            FyberLogger.d(TAG, "show_hide_banner " + banner_mode.toString());

            if (!banner_mode)
            {
                banner_visibility = false;
                bannerAdView.setVisibility(View.GONE);
            }
            else
            {
                banner_visibility = true;
                bannerAdView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the outcome of rewarded video requests and keeps the ad Intent in video_intent for
     * "show_video".
     */
    RequestCallback requestVideoCallback = new RequestCallback()
    {
        @Override
        public void onAdAvailable(Intent intent)
        {
            FyberLogger.d(TAG, "on Video Ad available");

            video_intent = intent;

            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "rewardedVideo");
            params.put("status", "loaded");

            BL_Events.sendRuntimeEvent("FyberEvent", params);
        }

        @Override
        public void onAdNotAvailable(AdFormat adFormat)
        {
            FyberLogger.d(TAG, "Video ad not available");

            video_intent = null;

            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "rewardedVideo");
            params.put("status", "noads");
            params.put("info", "not available");

            BL_Events.sendRuntimeEvent("FyberEvent", params);
        }

        @Override
        public void onRequestError(RequestError error)
        {
            FyberLogger.d(TAG, "Video onRequestError Reason:" + error.getDescription());

            // A request error also tears down anything left from a previous show: it stops a
            // service for the cached Intent, unregisters the pending result handler and clears the
            // Intent before reporting "noads".
            if (video_intent != null)
            {
                FyberLogger.d(TAG, "stopService(video_intent)");

                CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                activity.stopService(video_intent);
            }

            if (corona_video_handler != null)
            {
                FyberLogger.d(TAG, "unregisterActivityResultHandler(corona_video_handler)");

                CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                activity.unregisterActivityResultHandler(corona_video_handler);
                corona_video_handler = null;
            }

            video_intent = null;

            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "rewardedVideo");
            params.put("status", "noads");
            params.put("info", "request error");

            BL_Events.sendRuntimeEvent("FyberEvent", params);
        }
    };

    /**
     * Interstitial counterpart of requestVideoCallback. It caches the Intent in
     * interstitial_intent and reports with type "interstitial".
     */
    RequestCallback requestInterstitialCallback = new RequestCallback()
    {
        @Override
        public void onAdAvailable(Intent intent)
        {
            FyberLogger.d(TAG, "on Interstitial Ad available");

            interstitial_intent = intent;

            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "interstitial");
            params.put("status", "loaded");

            BL_Events.sendRuntimeEvent("FyberEvent", params);
        }

        @Override
        public void onAdNotAvailable(AdFormat adFormat)
        {
            FyberLogger.d(TAG, "on Interstitial Ad NOT available");

            interstitial_intent = null;

            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "interstitial");
            params.put("status", "noads");
            params.put("info", "not available");

            BL_Events.sendRuntimeEvent("FyberEvent", params);
        }

        @Override
        public void onRequestError(RequestError error)
        {
            FyberLogger.d(TAG, "on Interstitial Ad Request ERROR. Reason:" + error.getDescription());

            if (interstitial_intent != null)
            {
                FyberLogger.d(TAG, "stopService(interstitial_intent)");

                CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                activity.stopService(interstitial_intent);
            }

            if (corona_interstitial_handler != null)
            {
                FyberLogger.d(TAG, "unregisterActivityResultHandler(corona_interstitial_handler)");

                CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                activity.unregisterActivityResultHandler(corona_interstitial_handler);
                corona_interstitial_handler = null;
            }

            interstitial_intent = null;

            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "interstitial");
            params.put("status", "noads");
            params.put("info", "request error");

            BL_Events.sendRuntimeEvent("FyberEvent", params);
        }
    };

    /**
     * Handles the result of the video activity started by "show_video". It is built fresh for each
     * show and unregisters itself on the first result it receives.
     */
    private static class CoronaVideoHandler implements CoronaActivity.OnActivityResultHandler
    {
      public CoronaVideoHandler() {}

      public void onHandleActivityResult(CoronaActivity activity, int request_code, int result_code, Intent intent)
      {
    	  FyberLogger.d(TAG, "on CoronaVideoHandler");

    	  // Unregistering first means each handler handles at most one result. The Intent is
    	  // cleared, so another "load_video" is needed before the next show.
    	  activity.unregisterActivityResultHandler(this);
		video_intent = null;
        
		// A result that is not RESULT_OK, or that carries another request code, only clears the
		// state and sends no event.
		if ((result_code == Activity.RESULT_OK) && (request_code == rewarded_video_request_code) )
        {
            String engagement_status = intent.getStringExtra("ENGAGEMENT_STATUS");
            
            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "rewardedVideo");
            
            // Maps the engagement status to a Lua status. For example, "CLOSE_FINISHED" becomes
            // "show_video_finished". A status matching none of the three cases sends no event.
            switch (engagement_status) {
                case "CLOSE_FINISHED":
                    FyberLogger.d(TAG, "The video has finished after completing. The user will be rewarded.");
                    params.put("status", "show_video_finished");
                    BL_Events.sendRuntimeEvent("FyberEvent", params);
                break;

                case "CLOSE_ABORTED":
                    FyberLogger.d(TAG, "The video has finished before completing. The user might have aborted it, either explicitly (by tapping the close button) or implicitly (by switching to another app) or it was interrupted by an asynchronous event like an incoming phone call.");
                    params.put("status", "show_video_aborted");
                    BL_Events.sendRuntimeEvent("FyberEvent", params);
                    break;

                case "ERROR":
                    FyberLogger.d(TAG, "The video was interrupted or failed to play due to an error.");
                    params.put("status", "show_video_error");
                    BL_Events.sendRuntimeEvent("FyberEvent", params);
                    break;
            }
		}
      }
    }

    /**
     * Handles the result of the interstitial activity started by "show_interstitial", with the
     * same one-shot registration as CoronaVideoHandler.
     */
    private static class CoronaInterstitialHandler implements CoronaActivity.OnActivityResultHandler
    {
        public CoronaInterstitialHandler() {}

        public void onHandleActivityResult(CoronaActivity activity, int request_code, int result_code, Intent intent)
        {
            FyberLogger.d(TAG, "on CoronaInterstitialHandler");

            activity.unregisterActivityResultHandler(this);
            interstitial_intent = null;

            if ((result_code == Activity.RESULT_OK) && (request_code == interstitial_request_code))
            {
                Map<String, String> params = new HashMap<>();
                params.put("provider", "fyber");
                params.put("type", "interstitial");

                InterstitialAdCloseReason ad_status = (InterstitialAdCloseReason) intent.getSerializableExtra("AD_STATUS");
                FyberLogger.d(TAG, "Interstitial closed with status - " + ad_status);

                // An error close sends "show_interstitial_error" with the error message as info.
                // Any other close reason sends "show_interstitial_closed" with the reason's text
                // as info.
                if (ad_status.equals(InterstitialAdCloseReason.ReasonError)) {
                    String message = intent.getStringExtra("ERROR_MESSAGE");
                    FyberLogger.d(TAG, "Interstitial closed and error - " + message);
                    params.put("status", "show_interstitial_error");
                    params.put("info", message.toString());
                    BL_Events.sendRuntimeEvent("FyberEvent", params);
                } else {
                    params.put("status", "show_interstitial_closed");
                    params.put("info", ad_status.toString());
                    BL_Events.sendRuntimeEvent("FyberEvent", params);
                }
            }

        }
    }

    /**
     * Banner callbacks. Each sends a "FyberEvent" of type "banner". Errors also remove the banner
     * view, and loads apply the remembered visibility.
     */
    public class MyBannerAdListener implements BannerAdListener
    {
        @Override
        public void onAdError(BannerAd ad, String description)
        {
            FyberLogger.d(TAG, "Called when the banner triggered an error");

            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "banner");
            params.put("status", "noads");
            params.put("info", description);

            BL_Events.sendRuntimeEvent("FyberEvent", params);

            // The failed view is taken out of the overlay, destroyed and dropped, so the next
            // "create_banner" builds a new one.
            if (bannerAdView != null)
            {
                ((FrameLayout) bannerAdView.getParent()).removeView(bannerAdView);
                bannerAdView.destroy();
                bannerAdView = null;
            }
        }

        @Override
        public void onAdLoaded(BannerAd ad)
        {
            FyberLogger.d(TAG, "Called when the banner has been successfully loaded");

            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "banner");
            params.put("status", "loaded");

            BL_Events.sendRuntimeEvent("FyberEvent", params);

            if (bannerAdView != null)
            {
                // The view is hidden first and made visible only if banner_visibility is true. So
                // a "hide_banner" issued while loading keeps the loaded banner hidden.
                bannerAdView.setVisibility(View.GONE);

                if (banner_visibility)
                {
                    bannerAdView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAdClicked(BannerAd ad)
        {
            FyberLogger.d(TAG, "Called when the banner was clicked");

            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "banner");
            params.put("status", "clicked");

            BL_Events.sendRuntimeEvent("FyberEvent", params);
        }

        @Override
        public void onAdLeftApplication(BannerAd ad)
        {
            FyberLogger.d(TAG, "Called when the banner interaction causes an external application to be open");

            Map<String, String> params = new HashMap<>();
            params.put("provider", "fyber");
            params.put("type", "banner");
            params.put("status", "left_app");

            BL_Events.sendRuntimeEvent("FyberEvent", params);
        }
    }

    /**
     * Unlike the listener events, this map has no provider or type key. "extras" is added only for
     * a non-null info.
     */
    private static void sendToCorona(String event, String status, String info)
    {
        Map<String, String> params = new HashMap<>();
        params.put("status", status);

        if (info != null) {
            params.put("extras", info);
        }

        BL_Events.sendRuntimeEvent(event, params);
    }

	@Override
	public int invoke(LuaState L)
    {
        try
        {
            // Every argument defaults to "", so a call with no arguments reaches the UI thread
            // with an empty action.
            final String fyber_action = L.checkString(1,"");
            final String fyber_appid = L.checkString(2,"");
            final String fyber_security_token = L.checkString(3,"");

            FyberLogger.enableLogging(false);

            FyberLogger.d(TAG, "before getCoronaActivity");
            // The arguments are final locals, so the queued runnable uses this call's values. Lua
            // gets 0 results and must wait for events.
            CoronaEnvironment.getCoronaActivity().runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            FyberLogger.d(TAG, "after run");

                            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                            if( activity == null )
                            {
                                FyberLogger.d(TAG, "activity = null");
                            }
                            else
                            {
                                FyberLogger.d(TAG, "before init");

                                // "init" always clears the flag, so each "init" starts the SDK
                                // again with the given app id and token.
                                if( fyber_action.equals("init") )
                                {
                                    fyber_initialized = false;
                                }

                                // While uninitialized, any action only starts the SDK with
                                // arguments 2 and 3. For example, "load_video" sent before "init"
                                // starts the SDK with those arguments and loads nothing.
                                if ( !fyber_initialized)
                                {
                                    FyberLogger.d(TAG, "initializing");

                                    try
                                    {
                                        returnConfigs();
                                        // The flag is set only after start returns. If an
                                        // IllegalArgumentException is caught, the flag stays false
                                        // and the next call tries to start again.
                                        Fyber.Settings settings = Fyber.with(fyber_appid, activity).withSecurityToken(fyber_security_token).start();
                                        settings.notifyUserOnCompletion(false);
                                        settings.notifyUserOnReward(false);

                                        fyber_initialized = true;
                                    }
                                    catch (IllegalArgumentException e)
                                    {
                                        FyberLogger.d(TAG, e.getLocalizedMessage());
                                    }
                                }
                                else
                                {
                                    FyberLogger.d(TAG, "already initialized: " + fyber_action);

                                    // Load results arrive through requestInterstitialCallback or
                                    // requestVideoCallback, not here.
                                    if (fyber_action.equals("load_interstitial"))
                                    {
                                        FyberLogger.d(TAG, "LOAD INTERSTITIAL");
                                        InterstitialRequester requester = InterstitialRequester.create(requestInterstitialCallback);
                                        requester.request(activity);
                                    }
                                    else if (fyber_action.equals("load_video"))
                                    {
                                        FyberLogger.d(TAG, "LOAD VIDEO");
                                        RewardedVideoRequester.create(requestVideoCallback).request(activity);
                                    }
                                    else if (fyber_action.equals("show_interstitial"))
                                    {
                                        if (interstitial_intent != null)
                                        {
                                            FyberLogger.d(TAG, "SHOW INTERSTITIAL");
                                            corona_interstitial_handler = new CoronaInterstitialHandler();
                                            // The returned code is stored statically, so
                                            // CoronaInterstitialHandler can match the result to
                                            // this launch.
                                            interstitial_request_code = activity.registerActivityResultHandler(corona_interstitial_handler);
                                            activity.startActivityForResult(interstitial_intent, interstitial_request_code);
                                        }
                                        else
                                        {
                                            FyberLogger.d(TAG, "LOAD INTERSTITIAL from show_interstitial");

                                            // With no cached Intent, any stale handler is
                                            // unregistered and a new request is made.
                                            // "interstitialClose" is sent with empty status and
                                            // extras, so Lua learns that nothing was shown.
                                            if (corona_interstitial_handler != null)
                                            {
                                                activity.unregisterActivityResultHandler(corona_interstitial_handler);
                                                corona_interstitial_handler = null;
                                            }
                                            InterstitialRequester.create(requestInterstitialCallback).request(activity);

                                            sendToCorona("interstitialClose", "", "");
                                        }
                                    }
                                    else if (fyber_action.equals("show_video"))
                                    {
                                        if (video_intent != null)
                                        {
                                            FyberLogger.d(TAG, "SHOW VIDEO");
                                            corona_video_handler = new CoronaVideoHandler();
                                            rewarded_video_request_code = activity.registerActivityResultHandler(corona_video_handler);
                                            activity.startActivityForResult(video_intent, rewarded_video_request_code);
                                        }
                                        else
                                        {
                                            FyberLogger.d(TAG, "LOAD VIDEO from show_video");
                                            if (corona_video_handler != null)
                                            {
                                                activity.unregisterActivityResultHandler(corona_video_handler);
                                                corona_video_handler = null;
                                            }
                                            RewardedVideoRequester.create(requestVideoCallback).request(activity);

                                            // The video path sends the same "interstitialClose"
                                            // event as the interstitial path.
                                            sendToCorona("interstitialClose", "", "");
                                        }
                                    }
                                    else if (fyber_action.equals("create_banner"))
                                    {
                                        // Only one banner exists at a time. A second
                                        // "create_banner" just shows the existing view.
                                        if (bannerAdView == null)
                                        {
                                            FyberLogger.d(TAG, "create new banner");

                                            banner_visibility = true;

                                            MyBannerAdListener bannerAdListener = new MyBannerAdListener();
                                            bannerAdView = new BannerAdView(activity).withListener(bannerAdListener);

                                            // Get Current App Layout
                                            FrameLayout corona_overlay_view = activity.getOverlayView();

                                            FrameLayout.LayoutParams ads_params;
                                            // For this action the second Lua argument gives the
                                            // position. "bottom" docks the banner at the bottom
                                            // centre, and any other value docks it at the top
                                            // centre.
                                            if (fyber_appid.equals("bottom"))
                                            {
                                                ads_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                                            }
                                            else
                                            {
                                                ads_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                                            }

                                            // Adds Banner to Corona Overlay View
                                            corona_overlay_view.addView(bannerAdView, ads_params);

                                            // fetch a banner
                                            bannerAdView.load();
                                        }
                                        else
                                        {
                                            show_hide_banner(true);
                                        }
                                    }
                                    else if (fyber_action.equals("destroy_banner"))
                                    {
                                        // Removes the view from its overlay parent and destroys
                                        // it, so the next "create_banner" builds a new one.
                                        if (bannerAdView != null)
                                        {
                                            ((FrameLayout) bannerAdView.getParent()).removeView(bannerAdView);
                                            bannerAdView.destroy();
                                            bannerAdView = null;
                                            banner_visibility = false;
                                        }
                                    }
                                    else if (fyber_action.equals("hide_banner"))
                                    {
                                        show_hide_banner(false);
                                    }
                                    else if (fyber_action.equals("show_banner"))
                                    {
                                        show_hide_banner(true);
                                    }
                                }
                            }
                        }
                    }
            );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
		// Also reached when reading the arguments throws, after the stack trace is printed.
		return 0;
	}
}
