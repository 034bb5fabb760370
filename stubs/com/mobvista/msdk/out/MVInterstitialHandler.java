/*
 * Stand-in for the Mobvista SDK's MVInterstitialHandler (an ad service: not rebuilt). preload()
 * loads an interstitial once the SDK is initialised, else fails with the reason. show() tells the
 * listener the ad showed and, as nobody watches a stand-in ad, that it closed; with nothing loaded
 * it tells onInterstitialShowFail.
 */
package com.mobvista.msdk.out;

import android.content.Context;

import java.util.Map;

public class MVInterstitialHandler {
    private final Context context;
    private final Map<String, Object> properties;
    private InterstitialListener listener;
    private boolean ready = false;

    public MVInterstitialHandler(Context context, Map<String, Object> properties) {
        this.context = context;
        this.properties = properties;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void preload() {
        String reason = MobVistaSDKFactory.getMobVistaSDK().notInitializedReason(context);
        ready = (reason == null);
        if (ready) {
            listener.onInterstitialLoadSuccess();
        } else {
            listener.onInterstitialLoadFail(reason);
        }
    }

    public void show() {
        if (ready) {
            ready = false;
            listener.onInterstitialShowSuccess();
            listener.onInterstitialClosed();
        } else {
            listener.onInterstitialShowFail("no interstitial loaded");
        }
    }
}
