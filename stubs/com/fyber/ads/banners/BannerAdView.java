/*
 * Stand-in for the Fyber SDK's BannerAdView (an ad service: not rebuilt): a plain view that shows
 * the word "Ad". load() tells the listener onAdLoaded; destroy() drops the listener, so a destroyed
 * banner reports nothing more.
 */
package com.fyber.ads.banners;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

public class BannerAdView extends TextView {
    private BannerAdListener listener;

    public BannerAdView(Activity activity) {
        super(activity);
        setText("Ad");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.YELLOW);
    }

    public BannerAdView withListener(BannerAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void load() {
        listener.onAdLoaded(new BannerAd());
    }

    public void destroy() {
        listener = null;
    }
}
