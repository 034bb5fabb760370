/*
 * Stand-in for the Chartboost SDK (an ad service: not rebuilt). Started with an app id and a
 * signature, cacheInterstitial caches one interstitial per location and tells the delegate
 * didCacheInterstitial; started with an empty id or signature it tells didFailToLoadInterstitial
 * instead. showInterstitial tells didDisplayInterstitial and then, as a stand-in ad has nobody to
 * watch it, didDismissInterstitial and didCloseInterstitial; the location's cache is then empty.
 * onBackPressed is true only while an ad is on screen. Lifecycle calls and settings are kept as
 * state.
 */
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
    private static String app_id = "";
    private static String app_signature = "";
    private static ChartboostDelegate delegate;
    private static final Set<String> cached = new HashSet<>();
    private static boolean on_screen = false;
    private static boolean activity_callbacks = true;
    private static boolean auto_cache = true;
    private static String lifecycle = "";

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        app_id = appId;
        app_signature = appSignature;
        cached.clear();
    }

    public static void setActivityCallbacks(boolean enabled) {
        activity_callbacks = enabled;
    }

    public static void setAutoCacheAds(boolean enabled) {
        auto_cache = enabled;
    }

    public static void setDelegate(ChartboostDelegate d) {
        delegate = d;
    }

    public static void onCreate(Activity activity) {
        lifecycle = "created";
    }

    public static void onStart(Activity activity) {
        lifecycle = "started";
    }

    public static void onPause(Activity activity) {
        lifecycle = "paused";
    }

    public static void onResume(Activity activity) {
        lifecycle = "resumed";
    }

    public static void onDestroy(Activity activity) {
        lifecycle = "destroyed";
    }

    public static void cacheInterstitial(String location) {
        if (app_id.isEmpty() || app_signature.isEmpty()) {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.INVALID_CREDENTIALS);
        } else {
            cached.add(location);
            delegate.didCacheInterstitial(location);
        }
    }

    public static boolean hasInterstitial(String location) {
        return cached.contains(location);
    }

    public static void showInterstitial(String location) {
        if (cached.remove(location)) {
            on_screen = true;
            delegate.didDisplayInterstitial(location);
            on_screen = false;
            delegate.didDismissInterstitial(location);
            delegate.didCloseInterstitial(location);
        }
    }

    /** True when an ad on screen took the back press. */
    public static boolean onBackPressed() {
        return on_screen;
    }
}
