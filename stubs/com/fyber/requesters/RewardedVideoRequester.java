/*
 * Stand-in for the Fyber SDK's RewardedVideoRequester (an ad service: not rebuilt). request()
 * answers onAdAvailable with an Intent for the SDK's video screen, action
 * "com.fyber.ads.REWARDED_VIDEO". That screen is not rebuilt: its result is the user's part, with
 * the extra ENGAGEMENT_STATUS: "CLOSE_FINISHED", "CLOSE_ABORTED" or "ERROR".
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

public class RewardedVideoRequester {
    private final RequestCallback callback;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public void request(Context context) {
        callback.onAdAvailable(new Intent("com.fyber.ads.REWARDED_VIDEO"));
    }
}
