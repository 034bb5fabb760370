/*
 * Stand-in for the Mobvista SDK's MVRewardVideoHandler (an ad service: not rebuilt). load() loads a
 * video once the SDK is initialised, else fails with the reason; isReady() is true from a
 * successful load until show. show(rewardId) tells the listener the video showed and, as nobody
 * watches a stand-in ad, that it closed after a full view with one of rewardId; with nothing loaded
 * it tells onShowFail.
 */
package com.mobvista.msdk.out;

import android.content.Context;

public class MVRewardVideoHandler {
    private final Context context;
    private final String unit_id;
    private RewardVideoListener listener;
    private boolean ready = false;

    public MVRewardVideoHandler(Context context, String unitId) {
        this.context = context;
        unit_id = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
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

    public boolean isReady() {
        return ready;
    }

    public void show(String rewardId) {
        if (ready) {
            ready = false;
            listener.onAdShow();
            listener.onAdClose(true, rewardId, 1);
        } else {
            listener.onShowFail("no video loaded");
        }
    }
}
