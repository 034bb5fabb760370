/*
 * Stand-in for the Fyber SDK's AdFormat (an ad service: not rebuilt): the kind of ad a request was
 * for.
 */
package com.fyber.ads;

public enum AdFormat {
    INTERSTITIAL, REWARDED_VIDEO
}
