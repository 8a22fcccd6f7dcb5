/*
 * Calls the library's static entry points in the order a game would, and prints each result to
 * standard output instead of asserting. Robolectric first launches the activity with a web
 * referrer. Debug logging and a visibility callback come next, then the referrer fields are read.
 * The update check runs on its own thread, followed by a toast and a three-button popup whose
 * positive button is clicked. Each callback is a printer that writes its name and any boolean
 * value.
 */
package com.beldavel.LLActivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the game's part. Robolectric launches LLActivity with a referrer, then each
 * static LLActivity* entry point is called once, as the game's scripts do.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    static ILLLibSetCallback printer(final String name) {
        return new ILLLibSetCallback() {
            public void OnCallback() {
                System.out.println("callback " + name);
            }

            public void OnCallback(boolean value) {
                System.out.println("callback " + name + ": " + value);
            }
        };
    }

    @Test
    public void run() throws InterruptedException {
        // Sends Robolectric's log to standard output, so the debug lines turned on below appear
        // among the printed results.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(Intent.EXTRA_REFERRER, Uri.parse("https://www.example.com/promo"));
        Robolectric.buildActivity(LLActivity.class, intent).setup();

        LLActivity.LLActivitySetDebugEnable(true);
        LLActivity.LLActivitySetCallbackChangeVisibleState(printer("visible"));
        LLActivity.LLActivityProcessReferrer();
        System.out.println("referrer valid: " + LLActivity.LLActivityGetIsReferrerInfoValid());
        System.out.println("referrer info: " + LLActivity.LLActivityGetReferrerInfo());
        System.out.println("referrer scheme: " + LLActivity.LLActivityGetReferrerScheme());
        System.out.println("referrer string: " + LLActivity.LLActivityGetReferrerString());

        // The update check runs off the main thread and is joined, so its line prints before the
        // toast line.
        Thread updateCheck = new Thread(() -> System.out.println("need to update: " + LLActivity.LLActivityIsNeedToUpdate()));
        updateCheck.start();
        updateCheck.join();

        LLActivity.LLActivityShowToast("Hello from the game");
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());

        LLActivity.LLActivityShowPopup("Update", "A new version is out", true, new String[]{"Update", "Later", "Never"},
                printer("positive"), printer("negative"), printer("neutral"), true);
        // Idled so the popup is showing before it is read; the idle after the click lets the
        // positive callback print.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("popup shown: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
