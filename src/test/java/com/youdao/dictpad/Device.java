/*
 * Holds process-wide state for the tests and the start: one RemoteServices started when the class
 * loads, the controller of the latest launch and the proxy port the telephony provider reports.
 * setUp must run before each launch. The remaining helpers read app state back from shadows and
 * statistics, and waitFor lets background replies land while the main looper advances.
 */
package com.youdao.dictpad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.youdao.dictpad.Activity.DictBaseActivity;
import com.youdao.dictpad.Activity.MainTabActivity;
import com.youdao.dictpad.history.QueryWikiHistory;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.preferences.DictPreferences;
import com.youdao.dictpad.statistics.DictStatistics;
import com.youdao.dictpad.stubs.RemoteServices;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-ins for the device under Robolectric, used by the tests and the start: the carrier's
 * preferred APN in the telephony provider, whose proxy points every request of the app at the
 * local RemoteServices, and media info for the player's speech file. Also launches the app as
 * Android does and waits for its worker threads.
 */
public final class Device {
    /**
     * It is started once per JVM on port 0, so the system picks a free port, which port() reports.
     */
    public static final RemoteServices SERVICES = startServices();
    /** The last launch, for its lifecycle. */
    public static ActivityController<MainTabActivity> controller;
    /** The proxy port the telephony provider answers; a test points it at a closed port. */
    public static int proxyPort;
    public static final String SPEECH_FILE = "/data/data/com.youdao.dictpad/yd_speech/IamAtempFile.ydp.mp3";

    /**
     * The checked exception is wrapped so this can run in a static initializer; a failure there
     * leaves the class unusable.
     */
    private static RemoteServices startServices() {
        try {
            return new RemoteServices(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's telephony provider: the preferred APN has the local services as its proxy. */
    public static class TelephonyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets this one row whatever its selection. proxyPort is read at query
            // time, so a change takes effect on the next query.
            MatrixCursor cursor = new MatrixCursor(new String[] {"apn", "proxy", "port"});
            cursor.addRow(new Object[] {"stub", "127.0.0.1", String.valueOf(proxyPort)});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Each Robolectric run gets a new application; the app's singletons that hold the old one's
     * preferences, histories and query server start afresh, as in a new process.
     */
    public static void setUp() throws Exception {
        // Registering under the telephony authority lets the app's APN lookup reach this provider.
        Robolectric.buildContentProvider(TelephonyProvider.class).create("telephony");
        // Without media info the shadow player cannot prepare the speech file; 1000 is the file's
        // length in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SPEECH_FILE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SERVICES.latestVersion = "1.0.0";
        // This resets the proxy to the live services, undoing any test that pointed it at a closed
        // port.
        proxyPort = SERVICES.port();
        // Clearing the private static instance by reflection makes the next getInstance build
        // preferences for this run's application.
        Field preferences = DictPreferences.class.getDeclaredField("instance");
        preferences.setAccessible(true);
        preferences.set(null, null);
        DictBaseActivity.setQueryServer(null);
        DictBaseActivity.setQueryStr("");
        QueryWordsHistory.getInstance().clear();
        QueryWikiHistory.getInstance().clear();
    }

    public static MainTabActivity launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible. The controller is kept for
        // later lifecycle calls such as pause.
        controller = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        MainTabActivity tab = controller.get();
        idle();
        return tab;
    }

    /** Launches the app and accepts the licence as a user does. */
    public static MainTabActivity launchAccepted(Intent intent) {
        MainTabActivity tab = launch(intent);
        acceptLicence(tab);
        return tab;
    }

    /** Presses Accept on the licence dialog if it shows. */
    public static void acceptLicence(MainTabActivity tab) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs are matched by title, so only the licence dialog is pressed.
            if (dialog.isShowing() && tab.getString(R.string.license_title).equals(shadowOf((AlertDialog) dialog).getTitle())) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
            }
        }
    }

    public static <T extends Activity> T tab(MainTabActivity main, String id) {
        // The cast is unchecked, so the caller's target type must match the activity registered
        // under that id.
        @SuppressWarnings("unchecked")
        T activity = (T) main.getLocalActivityManager().getActivity(id);
        return activity;
    }

    /** The page last loaded into a web view. */
    public static String page(WebView view) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        // It returns an empty string when nothing was loaded, so callers can use contains without
        // a null check.
        return data == null ? "" : data.data;
    }

    /** A counter of the app's statistics, by its name in the upload. */
    public static int statistic(String name) {
        String stats = DictStatistics.getInstance().toString();
        // This finds "&name=" and reads up to the next '&'. For example, in
        // "&A=3&QueryWebDictUse=7&" the name QueryWebDictUse gives 7. The name must be present and
        // followed by another '&'.
        int at = stats.indexOf("&" + name + "=") + name.length() + 2;
        return Integer.parseInt(stats.substring(at, stats.indexOf('&', at)));
    }

    public static void idle() {
        // Only tasks due now run; delayed messages need waitFor, which advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's worker threads answer. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall-clock time, because replies come from real threads and sockets.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // time passes, so that the app's delayed messages run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // This gives the worker threads real time to post their results before the next idle.
            Thread.sleep(20);
        }
    }
}
