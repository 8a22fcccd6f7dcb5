package com.beldavel.LLActivity.util;

import android.util.Log;

/**
 * Debug lines that reach Android's log only while enabled. Off at first.
 */
public class LLCustomDebug {
    private static boolean enabled = false;

    public static void setEnable(boolean enable) {
        enabled = enable;
    }

    public static void logDebug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
