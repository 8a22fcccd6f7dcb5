/*
 * Exposes the build version values as public static fields that any code can read.
 */
package gu.android;

@SuppressWarnings("unused")
final public class AppVersion {

    /**
     * These fields are not final, so any code can reassign them at runtime.
     */
    public static int versionCode = 10002;
    public static String versionName = "1.0.2";
    public static String vid = "104";
    public static long time = 1779935967504L;
}
