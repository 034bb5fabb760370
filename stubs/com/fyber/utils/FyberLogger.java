/*
 * Stand-in for the Fyber SDK's FyberLogger (an ad service: not rebuilt): prints only while logging
 * is enabled.
 */
package com.fyber.utils;

public final class FyberLogger {
    private static boolean enabled = false;

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String message) {
        if (enabled) {
            System.out.println(tag + ": " + message);
        }
    }
}
