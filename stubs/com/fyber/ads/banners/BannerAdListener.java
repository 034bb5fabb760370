/*
 * Stand-in for the Fyber SDK's BannerAdListener (an ad service: not rebuilt).
 */
package com.fyber.ads.banners;

public interface BannerAdListener {
    void onAdError(BannerAd ad, String description);

    void onAdLoaded(BannerAd ad);

    void onAdClicked(BannerAd ad);

    void onAdLeftApplication(BannerAd ad);
}
