/*
 * Stand-in for the Mobvista SDK's MVInterstitialVideoHandler (an ad service: not rebuilt), for
 * skippable videos. load() loads one once the SDK is initialised, else fails with the reason.
 * show() tells the listener the video showed and, as nobody watches a stand-in ad, that it closed
 * after a full view; with nothing loaded it tells onShowFail.
 */
package com.mobvista.msdk.interstitialvideo.out;

import android.content.Context;

import com.mobvista.msdk.out.MobVistaSDKFactory;

public class MVInterstitialVideoHandler {
    private final Context context;
    private final String unit_id;
    private InterstitialVideoListenr listener;
    private boolean ready = false;

    public MVInterstitialVideoHandler(Context context, String unitId) {
        this.context = context;
        unit_id = unitId;
    }

    public void setRewardVideoListener(InterstitialVideoListenr listener) {
        this.listener = listener;
    }

    public void load() {
        String reason = MobVistaSDKFactory.getMobVistaSDK().notInitializedReason(context);
        ready = (reason == null);
        if (ready) {
            listener.onVideoLoadSuccess(unit_id);
        } else {
            listener.onVideoLoadFail(reason);
        }
    }

    public void show() {
        if (ready) {
            ready = false;
            listener.onAdShow();
            listener.onAdClose(true);
        } else {
            listener.onShowFail("no video loaded");
        }
    }
}
