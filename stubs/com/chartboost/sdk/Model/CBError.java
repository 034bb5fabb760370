/*
 * Stand-in for the Chartboost SDK's CBError (an ad service: not rebuilt).
 */
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        /** Started without an app id or signature. */
        INVALID_CREDENTIALS
    }
}
