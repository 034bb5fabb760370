/*
 * Stand-in for the Fyber SDK's InterstitialAdCloseReason (an ad service: not rebuilt): why the ad
 * screen closed, given in its result's AD_STATUS extra.
 */
package com.fyber.ads.interstitials;

public enum InterstitialAdCloseReason {
    ReasonUserClosedAd, ReasonError
}
