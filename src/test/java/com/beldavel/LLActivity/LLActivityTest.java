/*
 * Robolectric tests that drive LLActivity through its static LLActivity* calls and a few instance
 * methods, then check what can be seen from outside: window flags, log lines, parsed referrer
 * fields, dialogs, toasts, the listener list and callback calls. Most tests start a fresh activity
 * with launch(). Calls that must come from a thread with no Looper go through onGameThread, which
 * joins that thread and then drains the main looper so posted UI work has run before any
 * assertion. Recorder appends each callback to a shared list whose order the assertions compare.
 * The update check reads storePage from a local HTTP server that https URLs are sent to, and the
 * debug switch is turned off after each test.
 */
package com.beldavel.LLActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.beldavel.LLActivity.util.ActivityListener;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LLActivityTest {
    /**
     * Body that the local server returns for every request; needToUpdateWithStorePage sets it
     * before each launch, and it is static so the server's handler lambda can read it.
     */
    private static String storePage;
    /**
     * Port of the current local server, read on each https open; static because the stream handler
     * factory is installed once per JVM and outlives the server that was running when it was made.
     */
    private static int storePort;

    /** Records each call as "name" or "name:value". */
    static class Recorder implements ILLLibSetCallback {
        final List<String> calls;
        final String name;

        Recorder(List<String> calls, String name) {
            this.calls = calls;
            this.name = name;
        }

        public void OnCallback() {
            calls.add(name);
        }

        /**
         * Boolean calls record as name:value, for example visible:false, so the two overloads can
         * be told apart in one list.
         */
        public void OnCallback(boolean value) {
            calls.add(name + ":" + value);
        }
    }

    /**
     * The debug switch is set through a static call, so it is reset after every test to leave the
     * next one with debug lines off.
     */
    @After
    public void debugOff() {
        LLActivity.LLActivitySetDebugEnable(false);
    }

    private static ActivityController<LLActivity> launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // each test gets a resumed activity whose intent is ACTION_MAIN with no extras.
        return Robolectric.buildActivity(LLActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so that UI work posted by the code under test
        // is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a call as the engine's own thread does, with no Looper, then lets the main looper run. */
    private static void onGameThread(Runnable call) throws InterruptedException {
        // A plain Thread has no Looper, so calls made here cannot have their results posted back
        // to this thread.
        Thread game = new Thread(call);
        game.start();
        // join comes before idle so anything the thread posted to the main looper is already
        // queued when idle() drains it.
        game.join();
        idle();
    }

    @Test
    public void startSetsFullscreenFlagsAndSelfInstance() {
        LLActivity activity = launch().get();
        int wanted = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masking with wanted checks only the five layout and hide flags and ignores any other
        // visibility bits.
        assertEquals(wanted, activity.getWindow().getDecorView().getSystemUiVisibility() & wanted);
        assertSame(activity, LLActivity.getSelfInstance());
    }

    private static boolean startLineLogged() {
        // Only lines logged under the LLActivity tag count, and the message must match exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LLActivity")) {
            if (item.msg.equals("Start LLActivity")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void debugSwitchGatesDebugLines() {
        LLActivity.LLActivitySetDebugEnable(true);
        launch();
        assertTrue(startLineLogged());

        // ShadowLog keeps lines for the whole test, so it is cleared first; without this, the
        // start line from the first launch would still match.
        ShadowLog.reset();
        LLActivity.LLActivitySetDebugEnable(false);
        launch();
        assertFalse(startLineLogged());
    }

    private static void processReferrer(LLActivity activity, String referrer) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (referrer != null) {
            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer));
        } else {
            // Clears the framework's mReferrer field, which Activity.getReferrer falls back to
            // when the intent has no referrer extra, so the null case really has no referrer.
            ReflectionHelpers.setField(activity, "mReferrer", null);
        }
        // setIntent comes first so the processing call sees this case's intent.
        activity.setIntent(intent);
        LLActivity.LLActivityProcessReferrer();
    }

    @Test
    public void referrerIsParsedBySchemeAndPackage() {
        LLActivity activity = launch().get();

        // A web referrer yields its host as the info, https as the scheme and the whole URL, path
        // and query included, as the string.
        processReferrer(activity, "https://www.example.com/promo?id=1");
        assertTrue(LLActivity.LLActivityGetIsReferrerInfoValid());
        assertEquals("www.example.com", LLActivity.LLActivityGetReferrerInfo());
        assertEquals("https", LLActivity.LLActivityGetReferrerScheme());
        assertEquals("https://www.example.com/promo?id=1", LLActivity.LLActivityGetReferrerString());

        // An android-app referrer yields the package name as the info; in the next case the path
        // after the package is dropped.
        processReferrer(activity, "android-app://com.other.app");
        assertTrue(LLActivity.LLActivityGetIsReferrerInfoValid());
        assertEquals("com.other.app", LLActivity.LLActivityGetReferrerInfo());
        assertEquals("android-app", LLActivity.LLActivityGetReferrerScheme());

        processReferrer(activity, "android-app://com.google.android.googlequicksearchbox/https/www.google.com");
        assertTrue(LLActivity.LLActivityGetIsReferrerInfoValid());
        assertEquals("com.google.android.googlequicksearchbox", LLActivity.LLActivityGetReferrerInfo());

        // This one package is expected to be reported invalid, while the other packages above are
        // valid.
        processReferrer(activity, "android-app://com.google.appcrawler");
        assertFalse(LLActivity.LLActivityGetIsReferrerInfoValid());

        // A bare package name with no scheme is still valid and gives an empty scheme rather than
        // null.
        processReferrer(activity, "com.partner.app");
        assertTrue(LLActivity.LLActivityGetIsReferrerInfoValid());
        assertEquals("", LLActivity.LLActivityGetReferrerScheme());

        // With no referrer at all the result is invalid and the scheme is again an empty string.
        processReferrer(activity, null);
        assertFalse(LLActivity.LLActivityGetIsReferrerInfoValid());
        assertEquals("", LLActivity.LLActivityGetReferrerScheme());
    }

    @Test
    public void popupShowsNamedButtonsAndRoutesEachClick() throws InterruptedException {
        launch();
        List<String> calls = new ArrayList<>();
        // The labels fill the positive, negative and neutral buttons in that order, and each
        // Recorder is named after the button whose callback it is.
        LLActivity.LLActivityShowPopup("Update", "A new version is out", true, new String[]{"Update", "Later", "Never"},
                new Recorder(calls, "positive"), new Recorder(calls, "negative"), new Recorder(calls, "neutral"), true);
        // Idled so that any posted show has run before the dialog is fetched.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Update", positive.getText().toString());
        assertEquals(Typeface.BOLD, positive.getTypeface().getStyle());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Never", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // The click order differs from the build order, so the recorded order shows that each
        // button reached its own callback rather than a shared one.
        int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        for (int button : buttons) {
            dialog.getButton(button).performClick();
            // Idled after each click so any posted callback runs before the next click, which
            // keeps the record in click order.
            idle();
        }
        assertEquals(List.of("negative", "neutral", "positive"), calls);

        // From a thread with no Looper, with an empty title and null callbacks: the empty first
        // label is expected to hide the positive button, and the second label shows as the
        // negative button.
        onGameThread(() -> LLActivity.LLActivityShowPopup("", "No title", false, new String[]{"", "Close"}, null, null, null, false));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(TextUtils.isEmpty(shadowOf(dialog).getTitle()));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    /** The app's process no longer lists as foreground, then the activity stops. */
    private static void stopInBackground(ActivityController<LLActivity> controller) {
        ActivityManager manager = (ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list means the app is not found as a foreground process when the stop
        // happens.
        shadowOf(manager).setProcesses(Collections.emptyList());
        controller.pause().stop();
    }

    @Test
    public void visibilityCallbackFollowsBackgroundState() {
        ActivityController<LLActivity> controller = launch();
        List<String> calls = new ArrayList<>();
        LLActivity.LLActivitySetCallbackChangeVisibleState(new Recorder(calls, "visible"));

        // A full stop and restart while the process still lists as foreground must not report any
        // visibility change.
        controller.pause().stop().restart().start().resume();
        assertEquals(List.of(), calls);

        stopInBackground(controller);
        assertEquals(List.of("visible:false"), calls);
        // Restarting after a background stop reports true, so the list holds false and then true.
        controller.restart();
        assertEquals(List.of("visible:false", "visible:true"), calls);
    }

    @Test
    public void visibilityCallbackRunsOnTheThreadThatSetIt() {
        ActivityController<LLActivity> controller = launch();
        final List<String> threads = new ArrayList<>();
        // A HandlerThread has a Looper, so the callback set on it is expected to come back through
        // that Looper and not run on the main thread that stops the activity.
        HandlerThread game = new HandlerThread("game");
        game.start();
        new Handler(game.getLooper()).post(() -> LLActivity.LLActivitySetCallbackChangeVisibleState(new Recorder(threads, "") {
            public void OnCallback(boolean value) {
                threads.add(Thread.currentThread().getName());
            }
        }));
        // Idles the game looper so the posted setter has run before the activity stops.
        shadowOf(game.getLooper()).idle();

        stopInBackground(controller);
        // The callback is expected to be posted to the game looper, so it runs and records the
        // thread name only once that looper is idled.
        shadowOf(game.getLooper()).idle();
        assertEquals(List.of("game"), threads);
        game.quit();
    }

    @Test
    public void handlersAreKeptUntilDestroy() {
        ActivityController<LLActivity> controller = launch();
        LLActivity activity = controller.get();
        LLInterfaces.ILLActivityListener listener = new LLInterfaces.ILLActivityListener() {};
        ActivityListener other = new ActivityListener() {};
        activity.AddHandler(listener);
        activity.AddHandler(other);
        // Reads the private handlers list by reflection. The same list object is checked after
        // removal and after destroy, so it must be emptied in place and not replaced.
        List<Object> handlers = ReflectionHelpers.getField(activity, "handlers");
        assertEquals(List.of(listener, other), handlers);

        activity.RemoveHandler(listener);
        assertEquals(List.of(other), handlers);

        controller.pause().stop().destroy();
        // Destroy is expected to clear every remaining handler, whatever its kind.
        assertTrue(handlers.isEmpty());
    }

    @Test
    public void toastShowsText() throws InterruptedException {
        launch();
        // The toast is asked for from a thread with no Looper and is expected to show once
        // onGameThread has drained the main looper.
        onGameThread(() -> LLActivity.LLActivityShowToast("Saved"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the page the local server will return and then launches, so the update check sees this
     * page.
     */
    private static boolean needToUpdateWithStorePage(String page) {
        storePage = page;
        launch();
        return LLActivity.LLActivityIsNeedToUpdate();
    }

    /**
     * Puts the version text in the innermost span of a fixed tag structure under a div with a
     * fixed class.
     */
    private static String versionPage(String version) {
        return "<html><body><p></p><p></p><p></p><div class=\"hAyfc\"><span></span><span><div><span>"
                + version + "</span></div></span></div></body></html>";
    }

    @Test
    public void updateCheckComparesStoreVersion() throws IOException {
        // Port 0 lets the system pick a free port; the bound port is read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = storePage.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        storePort = server.getAddress().getPort();
        if (System.getProperty("store.redirected") == null) {
            System.setProperty("store.redirected", "true");
            // URL.setURLStreamHandlerFactory may be set only once per JVM and throws if called
            // again, so a system property records that it is done. Returning null for other
            // protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                protected URLConnection openConnection(URL url) throws IOException {
                    // Every https URL is rewritten to the local server with the same path and
                    // query, so the update check fetches storePage whatever host it asks for.
                    return new URL("http://127.0.0.1:" + storePort + url.getFile()).openConnection();
                }
            });
        }
        try {
            // A page with 1.0.10 must report an update, one with 1.0.2 must not, and a page with
            // no version reports none.
            assertTrue(needToUpdateWithStorePage(versionPage("1.0.10")));
            assertFalse(needToUpdateWithStorePage(versionPage("1.0.2")));
            assertFalse(needToUpdateWithStorePage("<html><body><p>No version here</p></body></html>"));
        } finally {
            // The server stops at once, but the handler factory stays installed and reaches
            // whichever server storePort names next.
            server.stop(0);
        }
    }
}
