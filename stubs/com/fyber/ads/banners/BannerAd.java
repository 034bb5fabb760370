/*
 * Stand-in for the Fyber SDK's BannerAd (an ad service: not rebuilt): the banner a BannerAdView
 * shows.
 */
package com.fyber.ads.banners;

public class BannerAd {
}
