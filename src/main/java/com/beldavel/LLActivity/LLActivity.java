/*
 * Unity player activity that gives the engine static entry points. It reads the launch referrer
 * and sorts it into scheme, info and validity fields, and it compares the installed version name
 * with one scraped from the store page. It also shows toasts and button popups on the UI thread,
 * and it reports visibility changes through a shared callback proxy. onCreate must run first,
 * because it sets the static selfInstance, the handler list and the visibility proxy that the
 * static methods and lifecycle hooks use. The referrer getters read fields that ProcessReferrer
 * fills, so before that call they return empty strings and false.
 */
package com.beldavel.LLActivity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.beldavel.LLActivity.util.ActivityListener;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.mili.sdk.AppUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Vector;

import org.jsoup.Jsoup;

/**
 * Every static wrapper below goes through the one instance stored in selfInstance, so per-instance
 * caches such as the version strings live on that most recently created activity.
 */
public class LLActivity extends UnityPlayerActivity
{
    /**
     * ProcessReferrer matches these constants with case-sensitive equals against the referrer's
     * scheme and authority.
     */
    private static final String ANDROID_APP_SCHEME = "android-app";
    private static final String APP_CRAWLER_PACKAGE = "com.google.appcrawler";
    private static final String GOOGLE_QUICK_SEARCH_PACKAGE = "com.google.android.googlequicksearchbox";
    private static final String HTTPS_SCHEME = "https";
    private static final String HTTP_SCHEME = "http";
    private static final String TAG = "LLActivity";
    /**
     * Static so the engine can set the callback without holding an instance. Each onCreate
     * replaces it with a new proxy object, and the setter writes to whichever proxy is current at
     * the time.
     */
    private static BeldaVelCallbackProxy callbackChangeVisibleState;
    /**
     * Assigned in onCreate and never cleared in this class, so after onDestroy it still refers to
     * the last created activity.
     */
    public static LLActivity selfInstance = null;
/**
 * From API 22 the platform referrer is returned directly. On older releases it is rebuilt from the
 * launch intent: first EXTRA_REFERRER as a Uri, then EXTRA_REFERRER_NAME parsed from a string. It
 * returns null when the intent has no extras or neither extra is set.
 */
@Override
    public Uri getReferrer () {
        AppUtils.Log(new Object[]{TAG , "getReferrer"});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return super.getReferrer();
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Uri referrer = (Uri)extras.get(Intent.EXTRA_REFERRER);
        if (referrer != null) {
            return referrer;
        }
        // Fallback for senders that supply the referrer only as a name string rather than a Uri
        // object.
        String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        if (referrerName != null) {
            try {
                return Uri.parse(referrerName);
            } catch (ParseException e) {
                LLCustomDebug.logDebug(TAG, "Uri parsing error: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Created as a Vector in onCreate and cleared in onDestroy, so AddHandler and RemoveHandler
     * must not be called before onCreate.
     */
    private List<LLInterfaces.ILLActivityListener> handlers;
    /**
     * The version fields are lazy caches: an empty string means not yet loaded, and only a
     * successful lookup replaces it.
     */
    String currentAppVersion = "";
    /**
     * Written by ProcessReferrer and read through the static getters.
     */
    boolean isReferrerInfoValid = false;
    String onlineAppVersion = "";
    String referrerInfo = "";
    String referrerScheme = "";
    String referrerString = "";
    /**
     * Reads versionName from the package manager once and caches it. On failure it returns "1.0"
     * without caching, so the next call tries again.
     */
    private String getCurrentAppVersion() {
        AppUtils.Log(new Object[]{TAG , "getCurrentAppVersion"});

        if (currentAppVersion.isEmpty()) {
            try {
                currentAppVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            } catch (Exception e) {
                LLCustomDebug.logDebug(TAG, "Fail to get online current app version: " + e.getMessage());
                return "1.0";
            }
        }
        LLCustomDebug.logDebug(TAG, "Current version: " + currentAppVersion);
        return currentAppVersion;
    }

/**
 * Maps the callbacks by array index onto three proxies: index 0 goes to positive, 1 to negative
 * and 2 to neutral, and indexes past 2 are ignored. For example, an array of length 2 gives
 * callbacks to positive and negative only, and the neutral proxy is never given one.
 */
private DialogInterface.OnClickListener getDialogClickListener(final ILLLibSetCallback[] callbacks)
    {
        AppUtils.Log(new Object[]{TAG , "getDialogClickListener"});
        final BeldaVelCallbackProxy positiveProxy = new BeldaVelCallbackProxy();
        final BeldaVelCallbackProxy neutralProxy = new BeldaVelCallbackProxy();
        final BeldaVelCallbackProxy negativeProxy = new BeldaVelCallbackProxy();
        
        // A null array means zero iterations, so none of the three proxies gets a callback.
        int callbacksCount = callbacks!=null?callbacks.length:0;
        for(int i = 0; i < callbacksCount; ++i) {
            if( i == LLButtonOnPopup.Positive ) {
                positiveProxy.setCallback( callbacks[ i ],BeldaVelCallbackProxy.HandlerMode.SaveThread );
            } else if( i == LLButtonOnPopup.Negative ) {
                negativeProxy.setCallback( callbacks[ i ],BeldaVelCallbackProxy.HandlerMode.SaveThread );
            }
            else if( i == LLButtonOnPopup.Neutral ) {
                neutralProxy.setCallback( callbacks[ i ],BeldaVelCallbackProxy.HandlerMode.SaveThread );
            }
        }
        
        // The listener switches on the platform BUTTON_* ids, not on array indexes. Index order
        // and button ids meet only through this mapping and the one in showPopup.
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonID) {
                if (buttonID == DialogInterface.BUTTON_NEUTRAL) { // 'Neutral' button clicked
                    LLCustomDebug.logDebug( TAG, "BUTTON_NEUTRAL click" );
                    neutralProxy.OnCallback();
                } else if (buttonID == DialogInterface.BUTTON_NEGATIVE) { // 'Negative' button clicked
                    LLCustomDebug.logDebug( TAG, "BUTTON_NEGATIVE click" );
                    negativeProxy.OnCallback();
                } else if (buttonID == DialogInterface.BUTTON_POSITIVE) { // 'Positive' button clicked
                    LLCustomDebug.logDebug( TAG, "BUTTON_POSITIVE click" );
                    positiveProxy.OnCallback();
                }
            }
        };
    }

    /**
     * Fetches the store page for this package with Jsoup, using a 3000 ms timeout, and takes the
     * own text of the first element on a fixed CSS path. Any failure falls back to the installed
     * version without caching it; this includes a network error, a timeout, or no match, where
     * first() is null and ownText throws. In that case isNeedToUpdate sees equal versions and
     * returns false, and the next call fetches the page again.
     */
    private String getOnlineAppVersion() {
        if (onlineAppVersion.isEmpty()) {
            try {
                onlineAppVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + this.getPackageName() + "&hl=en")
                        .timeout(3000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                        .first()
                        .ownText();
                AppUtils.Log(new Object[]{TAG , "getOnlineAppVersion1" ,onlineAppVersion});
            } catch (Exception e) {
                LLCustomDebug.logDebug(TAG, "Fail to get online app version: " + e.getMessage());
                AppUtils.Log(new Object[]{TAG , "getOnlineAppVersion2" ,getCurrentAppVersion()});
                return getCurrentAppVersion();
            }
        }
        LLCustomDebug.logDebug(TAG, "Online version: " + onlineAppVersion);
        AppUtils.Log(new Object[]{TAG , "getOnlineAppVersion3" ,onlineAppVersion});
        return onlineAppVersion;
    }

    public LLActivity() {
        AppUtils.Log(new Object[]{TAG , "LLActivity"});
    }

    /**
     * These static getters read selfInstance directly and assume onCreate has already run.
     */
    public static boolean LLActivityGetIsReferrerInfoValid() {
        AppUtils.Log(new Object[]{TAG , "LLActivityGetIsReferrerInfoValid"});
        return LLActivity.getSelfInstance().isReferrerInfoValid;
    }

    public static String LLActivityGetReferrerInfo() {
        AppUtils.Log(new Object[]{TAG , "LLActivityGetReferrerInfo"});
        return LLActivity.getSelfInstance().referrerInfo;
    }

    public static String LLActivityGetReferrerScheme() {
        AppUtils.Log(new Object[]{TAG , "LLActivityGetReferrerScheme"});
        return LLActivity.getSelfInstance().referrerScheme;
    }

    public static String LLActivityGetReferrerString() {
        AppUtils.Log(new Object[]{TAG , "LLActivityGetReferrerString"});
        return LLActivity.getSelfInstance().referrerString;
    }

    /**
     * Does a blocking page fetch on the calling thread whenever the online version is not cached
     * yet.
     */
    public static boolean LLActivityIsNeedToUpdate() {
        AppUtils.Log(new Object[]{TAG , "LLActivityIsNeedToUpdate"});
        return LLActivity.getSelfInstance().isNeedToUpdate();
    }

    public static void LLActivityProcessReferrer() {
        AppUtils.Log(new Object[]{TAG , "LLActivityProcessReferrer"});
        LLActivity.getSelfInstance().ProcessReferrer();
    }

    /**
     * Stores the callback in SaveThread mode. onStop calls the proxy with false and onRestart
     * calls it with true.
     */
    public static void LLActivitySetCallbackChangeVisibleState(ILLLibSetCallback callback) {
        AppUtils.Log(new Object[]{TAG , "LLActivitySetCallbackChangeVisibleState"});
        callbackChangeVisibleState.setCallback( callback,BeldaVelCallbackProxy.HandlerMode.SaveThread );
    }

    public static void LLActivitySetDebugEnable(boolean enabled) {
        AppUtils.Log(new Object[]{TAG , "LLActivitySetDebugEnable" , enabled});
        LLCustomDebug.setEnable(enabled);
    }

    /**
     * Packs the three callbacks in the index order positive, negative, neutral that
     * getDialogClickListener and showPopup expect. Nothing happens if no activity exists yet.
     */
    public static void LLActivityShowPopup(String title, String message, boolean cancelable, String[] buttonsNames, ILLLibSetCallback callbackPositive, ILLLibSetCallback callbackNegative, ILLLibSetCallback callbackNeutral, boolean boldedName) {
        AppUtils.Log(new Object[]{TAG , "LLActivityShowPopup" , title, message, cancelable , buttonsNames, callbackPositive, callbackNegative, callbackNeutral, boldedName});
        if (LLActivity.getSelfInstance() != null) {
            LLActivity.getSelfInstance().showPopup(title, message, cancelable, buttonsNames, new ILLLibSetCallback[]{
                    callbackPositive, callbackNegative, callbackNeutral
            }, boldedName);
        }
    }

    /**
     * The text is dropped without notice when no activity has been created.
     */
    public static void LLActivityShowToast(String text) {
        AppUtils.Log(new Object[]{TAG , "LLActivityShowToast",text});
        if (LLActivity.getSelfInstance() != null) {
            LLActivity.getSelfInstance().showToast(text);
        }
    }

    public static LLActivity getSelfInstance() {
        AppUtils.Log(new Object[]{TAG , "getSelfInstance"});
        return selfInstance;
    }

    /**
     * This returns true when no foreground process lists this package, and also when the manager
     * or the process list is null.
     */
    private static boolean isBackgroundRunning(Context context) {
        AppUtils.Log(new Object[]{TAG , "isBackgroundRunning"});
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // Only processes at IMPORTANCE_FOREGROUND count. A process with a null pkgList
                    // is skipped.
                    if( process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.pkgList != null ) {
                        for (String packageName : process.pkgList) {
                            if (packageName.equals(context.getPackageName())) {
                                LLCustomDebug.logDebug(TAG, "isBackgroundRunning: false");
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private boolean isNeedToUpdate() {
        AppUtils.Log(new Object[]{TAG , "isNeedToUpdate"});
        // An update is needed only when the installed version sorts strictly below the online one.
        // For example, 1.0.2 against 1.0.10 compares 2 with 10 as numbers, gives a negative
        // result, and returns true.
        return compareVersions(this.getCurrentAppVersion(), this.getOnlineAppVersion()) < 0;
    }

    /**
     * Compares version names part by part between the dots: as numbers where both parts are
     * digits, so 1.0.10 is above 1.0.9, else as plain strings.
     */
    private static int compareVersions(String current, String online) {
        // split drops trailing empty strings, so "1.0." yields the two parts "1" and "0".
        String[] currentParts = current.split("\\.");
        String[] onlineParts = online.split("\\.");
        for (int i = 0; i < Math.min(currentParts.length, onlineParts.length); ++i) {
            // Digit runs are capped at 18 characters so Long.parseLong cannot overflow. A longer
            // run, or a part such as "2a", falls back to lexicographic String.compareTo.
            int result = currentParts[i].matches("\\d{1,18}") && onlineParts[i].matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(currentParts[i]), Long.parseLong(onlineParts[i]))
                    : currentParts[i].compareTo(onlineParts[i]);
            if (result != 0) {
                return result;
            }
        }
        // When all shared parts are equal, the longer name counts as higher: 1.0 against 1.0.0
        // returns 2 - 3 = -1.
        return currentParts.length - onlineParts.length;
    }

    private void showToast(String text) {
        AppUtils.Log(new Object[]{TAG , "showToast",text});
        // Posted to the UI thread because a Toast must be created and shown there. The Runnable
        // captures the text parameter.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(LLActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both overloads add to the same list. This one uses a raw-typed cast so that an
     * ActivityListener can be stored in the list typed for ILLActivityListener.
     */
    public void AddHandler(ActivityListener handler) {
        AppUtils.Log(new Object[]{TAG , "AddHandler",handler});
        ( (List) this.handlers ).add(handler);
    }

    public void AddHandler(LLInterfaces.ILLActivityListener actListener) {
        AppUtils.Log(new Object[]{TAG , "AddHandler",actListener});
        this.handlers.add(actListener);
    }

    public void ProcessReferrer()
    {
        AppUtils.Log(new Object[]{TAG , "ProcessReferrer"});
        final Uri referrer = getReferrer();

        // Only the scheme and the flag are reset here, so when no referrer is found,
        // referrerString and referrerInfo keep the values from an earlier call.
        referrerScheme = "";
        isReferrerInfoValid = false;

        if( referrer != null )
        {
            referrerString = referrer.toString();
            isReferrerInfoValid = true;

            // A referrer with any other scheme still counts as valid, with referrerScheme left
            // empty and referrerInfo unchanged.
            if( HTTP_SCHEME.equals( referrer.getScheme() ) || HTTPS_SCHEME.equals( referrer.getScheme() ) )
            {
                referrerInfo = referrer.getHost();
                referrerScheme = referrer.getScheme();
            }
            else if( ANDROID_APP_SCHEME.equals( referrer.getScheme() ) )
            {
                // The host is set first and is then replaced by the authority in the quick-search
                // and other-package branches, so only the crawler branch keeps the host.
                referrerInfo = referrer.getHost();
                referrerScheme = referrer.getScheme();

                String appIdentifier = referrer.getAuthority();
                if( GOOGLE_QUICK_SEARCH_PACKAGE.equals( appIdentifier ) )
                {
                    referrerInfo = appIdentifier;
                    referrerScheme = referrer.getScheme();

                }
                else if( APP_CRAWLER_PACKAGE.equals( appIdentifier ) )
                {
                    // Crawler referrers are not treated as valid
                    isReferrerInfoValid = false;
                }
                else
                {
                    referrerInfo = appIdentifier;
                    referrerScheme = referrer.getScheme();
                }
            }
        }
    }

    public void RemoveHandler(LLInterfaces.ILLActivityListener actListener) {
        AppUtils.Log(new Object[]{TAG , "RemoveHandler"});
        this.handlers.remove(actListener);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.Log(new Object[]{TAG , "onActivityResult",requestCode, resultCode, data});

        LLCustomDebug.logDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Asks for immersive full screen by OR-ing layout and hide flags into the current visibility,
     * which keeps any flags already set. It then publishes this instance and creates the handler
     * list and visibility proxy that the static methods rely on.
     */
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.Log(new Object[]{TAG , "onCreate",savedInstanceState});
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();

        int uiVisibility = decorView.getSystemUiVisibility();
        uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiVisibility);

        selfInstance = this;
        this.handlers = new Vector<>();

        callbackChangeVisibleState = new BeldaVelCallbackProxy();

        LLCustomDebug.logDebug(TAG, "Start LLActivity");
    }
    /**
     * Clears the listeners before the superclass tears down, while selfInstance still points at
     * this activity afterwards.
     */
    public void onDestroy() {
        AppUtils.Log(new Object[]{TAG , "onDestroy"});
        this.handlers.clear();
        super.onDestroy();
    }

    public void onPause() {
        AppUtils.Log(new Object[]{TAG , "onPause"});
        super.onPause();
    }
    /**
     * Set in onStop only when no foreground process lists this package, and reset in onRestart, so
     * the proxy gets false and then true once per trip to the background. A stop while the package
     * is still in the foreground, such as another of its activities on top, fires neither call.
     */
    boolean isBackground;
    protected void onRestart() {
        AppUtils.Log(new Object[]{TAG , "onRestart"});
        if (isBackground) {
            LLCustomDebug.logDebug( TAG, "isBackgroundRunning: false" );
            isBackground = false;
            callbackChangeVisibleState.OnCallback(true);
        }
        super.onRestart();
    }

    public void onResume() {
        AppUtils.Log(new Object[]{TAG , "onResume"});
        super.onResume();
    }

    protected void onStop() {
        AppUtils.Log(new Object[]{TAG , "onStop"});
        if( isBackgroundRunning(this) ) {
            LLCustomDebug.logDebug( TAG, "isBackgroundRunning: true" );
            isBackground = true;
            callbackChangeVisibleState.OnCallback(false);
        }
        super.onStop();

    }

    /**
     * Array indexes shared by buttonsNames and the callbacks array. They are not the platform
     * BUTTON_* ids.
     */
    static class LLButtonOnPopup {
        public static final int Positive = 0;
        public static final int Negative = 1;
        public static final int Neutral = 2;

        LLButtonOnPopup() {
        }
    }

    /**
     * Only non-null, non-empty names create buttons. A name array of {"OK", "", "Later"} therefore
     * shows a positive and a neutral button and no negative one. A null or empty title is skipped,
     * while an empty message is still set.
     */
    void showPopup(String title, String message, boolean cancelable, String[] buttonsNames, ILLLibSetCallback[] callbacks, boolean boldedName)
    {
        AppUtils.Log(new Object[]{TAG , "showPopup",title, message, cancelable, buttonsNames, callbacks, boldedName});
        DialogInterface.OnClickListener listener = this.getDialogClickListener(callbacks);
        // The engine calls from its own thread, so the dialog is built and shown on the UI thread.
        // The listener is made here first, so its callbacks go back to the calling thread.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LLActivity.this);
                builder.setCancelable(cancelable);
                if (message != null) {
                    builder.setMessage(message);
                }
                if (title != null) {
                    if (!title.isEmpty()) {
                        builder.setTitle(title);
                    }
                }
                int buttonsCount = buttonsNames != null ? buttonsNames.length : 0;
                for (int i = 0; i < buttonsCount; ++i) {
                    if (buttonsNames[i] != null) {
                        if (!buttonsNames[i].isEmpty()) {
                            if (i == LLButtonOnPopup.Positive) {
                                builder.setPositiveButton(buttonsNames[i], listener);
                            } else if (i == LLButtonOnPopup.Negative) {
                                builder.setNegativeButton(buttonsNames[i], listener);
                            } else if (i == LLButtonOnPopup.Neutral) {
                                builder.setNeutralButton(buttonsNames[i], listener);
                            }
                        }
                    }
                }
                AlertDialog alertDialog = builder.create();
                // On show, clearing the positive button's transformation method turns off any
                // theme text transformation such as all caps. The button's weight is then set to
                // bold or normal from boldedName.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialog) {
                        Button prim = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        if (prim != null) {
                            prim.setTransformationMethod(null);
                            prim.setTypeface(Typeface.DEFAULT, boldedName ? Typeface.BOLD : Typeface.NORMAL);
                        }
                    }
                });
                alertDialog.show();
            }
        });
    }
}
