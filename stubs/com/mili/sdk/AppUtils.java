// Replacement for the ad SDK's logger, which the game supplies: writes the items as one line to
// Android's log, the first item (the caller's TAG) as the tag.
package com.mili.sdk;

import java.util.Arrays;

public class AppUtils {
    public static void Log(Object[] items) {
        android.util.Log.i(String.valueOf(items[0]), Arrays.deepToString(Arrays.copyOfRange(items, 1, items.length)));
    }
}
