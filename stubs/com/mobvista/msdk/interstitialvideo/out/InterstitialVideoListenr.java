/*
 * Stand-in for the Mobvista SDK's InterstitialVideoListenr (an ad service: not rebuilt), the
 * listener of skippable interstitial videos.
 */
package com.mobvista.msdk.interstitialvideo.out;

public interface InterstitialVideoListenr {
    void onVideoLoadSuccess(String unitId);

    void onVideoLoadFail(String errorMsg);

    void onAdShow();

    void onAdClose(boolean isCompleteView);

    void onShowFail(String errorMsg);
}
