/*
 * Stand-in for the Chartboost SDK's ChartboostDelegate (an ad service: not rebuilt). The stand-in
 * Chartboost tells it what happens to the interstitial it caches and shows.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public interface ChartboostDelegate {
    void didCacheInterstitial(String location);

    void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);

    void didDisplayInterstitial(String location);

    void didDismissInterstitial(String location);

    void didCloseInterstitial(String location);
}
