/*
 * Stand-in for the Fyber SDK's InterstitialRequester (an ad service: not rebuilt). request()
 * answers onAdAvailable with an Intent for the SDK's ad screen, action
 * "com.fyber.ads.INTERSTITIAL". That screen is not rebuilt: its result is the user's part, with
 * the extras AD_STATUS (an InterstitialAdCloseReason) and, for ReasonError, ERROR_MESSAGE.
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

public class InterstitialRequester {
    private final RequestCallback callback;

    private InterstitialRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }

    public void request(Context context) {
        callback.onAdAvailable(new Intent("com.fyber.ads.INTERSTITIAL"));
    }
}
