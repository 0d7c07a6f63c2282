/*
 * Shared test fixtures for the SDK. The first server() call starts one SdkServer for the whole JVM
 * and points the HTTP and HTTPS proxy properties and the default SSL socket factory at it, so the
 * SDK's connections reach that server. init() calls server() and then waits for the SDK's init
 * callback. idleUntil runs the main looper until a Result or other condition holds. startedScreen,
 * type, text and click drive the SDK's activities by resource name. The providers answer content
 * queries, and SmsInbox keeps inserted messages.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.yy.gamesdk.callbacks.YYGameSDKCallback;
import com.yy.gamesdk.utils.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import javax.net.ssl.HttpsURLConnection;

import sdkserver.SdkServer;

/**
 * The host's part in the tests: the server stand-in reached through the JVM's proxy setting, the
 * game's activity, the phone's SMS inbox, and typing into and clicking the SDK's screens.
 */
public class TestHost {

    /**
     * Created by the first server() call and then reused by every later test in the same JVM.
     * Nothing here stops or replaces it.
     */
    private static SdkServer sServer;

    /**
     * Synchronized so that two threads calling at once cannot start two servers. Later calls
     * return the same instance without touching the properties again.
     */
    public static synchronized SdkServer server() throws Exception {
        if (sServer == null) {
            sServer = SdkServer.start(0);
            // HttpURLConnections opened without an explicit Proxy use these properties. Plain HTTP
            // goes to getPort() and HTTPS to getTlsPort(), both on loopback.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(sServer.getTlsPort()));
            // This affects only HttpsURLConnections created after this call, which is one reason
            // init() calls server() before the SDK makes any request.
            HttpsURLConnection.setDefaultSSLSocketFactory(sServer.getSslContext().getSocketFactory());
        }
        return sServer;
    }

    /** Records what the SDK calls back. */
    public static class Result<T> implements YYGameSDKCallback<T> {
        /**
         * Null until the first callback arrives. Tests poll for non-null, so each callback
         * overwrites the last and only the latest code and value are kept.
         */
        public Integer code;
        public T value;

        @Override
        public void callback(int code, T result) {
            this.code = code;
            this.value = result;
        }
    }

    public static Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static AppInfo appInfo(String gameId) {
        AppInfo info = new AppInfo();
        info.setAppId(gameId);
        return info;
    }

    /** Initialises the SDK as a game does and waits for init to complete. */
    public static void init(Activity game, AppInfo info) throws Exception {
        // Sets the proxy properties before the SDK makes its first request.
        server();
        Result<String> result = new Result<String>();
        YYGame.getInstance().init(game, info, result);
        idleUntil(() -> result.code != null);
        // Any nonzero init code fails the test here.
        assertEquals(0, (int) result.code);
    }

    /**
     * The condition is checked before any idling, so one that already holds returns at once. Each
     * round runs the queued main-looper tasks and then sleeps 5 ms so that other threads can post
     * results. After 15000 ms of wall-clock time, fail() throws. For example, a callback posted
     * 200 ms later is seen after about 40 rounds.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the next screen the SDK started, from the Intent it started it with. */
    public static <T extends Activity> T startedScreen(Class<T> screen) {
        return startedController(screen).get();
    }

    public static <T extends Activity> ActivityController<T> startedController(Class<T> screen) {
        // Runs pending main-looper tasks first, so a start request the SDK posted is recorded
        // before it is read.
        idle();
        // Takes the Intent off the queue of started activities, so each call checks the next
        // screen in turn.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds a new instance from the same Intent and runs it through setup, so it sees the
        // extras the SDK passed.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V view(Activity screen, String name) {
        // The cast is unchecked, so asking for the wrong view type fails where the caller uses the
        // view. If no view has that id, findViewById returns null and type, text and click throw
        // NullPointerException.
        return (V) screen.findViewById(util.getResourceIdByName("id", name));
    }

    public static void type(Activity screen, String name, String text) {
        ((TextView) view(screen, name)).setText(text);
    }

    public static String text(Activity screen, String name) {
        return ((TextView) view(screen, name)).getText().toString();
    }

    public static void click(Activity screen, String name) {
        view(screen, name).performClick();
        // Runs what the click handler posted, such as a started screen or a dialog.
        idle();
    }

    /** A content provider of the phone or the host app; answers nothing a test does not override. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Gives a null cursor for every query unless a subclass overrides this.
            return null;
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

    /** The phone's SMS inbox: keeps the messages and tells observers of each new one. */
    public static class SmsInbox extends Provider {
        /**
         * Index 0 holds the newest message. The list is not synchronized.
         */
        private final List<ContentValues> mMessages = new ArrayList<ContentValues>();

        public static void install() {
            Robolectric.setupContentProvider(SmsInbox.class, "sms");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserting at the front lets query return the newest message first. The order
            // argument is never read.
            mMessages.add(0, values);
            // ContentObservers registered for this URI are told of the new message.
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, String.valueOf(mMessages.size()));
        }

        /** Newest first, as the SDK asks. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every stored message is returned, whatever the uri, selection and args. A null
            // projection throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues message : mMessages) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // A column the message lacks comes back as null.
                    row[i] = message.get(projection[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }
}
