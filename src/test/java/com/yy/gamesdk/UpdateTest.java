/*
 * Tests the update check that init runs when AppInfo asks for it, against TestHost's server. Going
 * by the assertions, game 1001 has a newer version 2.0 of 65536 bytes, and 1002 has none. With an
 * update pending, init shows a dialog and calls back only once the dialog is answered or the
 * download ends. Update.GetUpdateInfo and makeUpdateInfo are also tested directly.
 */
package com.yy.gamesdk;

import static com.yy.gamesdk.TestHost.Result;
import static com.yy.gamesdk.TestHost.appInfo;
import static com.yy.gamesdk.TestHost.game;
import static com.yy.gamesdk.TestHost.idle;
import static com.yy.gamesdk.TestHost.idleUntil;
import static com.yy.gamesdk.TestHost.init;
import static com.yy.gamesdk.TestHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.ViewGroup;

import com.yy.gamesdk.update.Update;
import com.yy.gamesdk.update.UpdateInfo;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Waits for either the callback or a dialog, because while an update is offered init does not
     * call back.
     */
    private Result<String> initWithUpdate(String gameId) throws Exception {
        server();
        AppInfo info = appInfo(gameId);
        info.setNeedUpdate(true);
        Result<String> result = new Result<String>();
        YYGame.getInstance().init(game(), info, result);
        idleUntil(() -> result.code != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return result;
    }

    /** Clicks button 0 (OK) or 1 (Cancel) of the update dialog. */
    private void answerUpdateDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the click goes to the update dialog and not to some other
        // dialog.
        assertEquals("版本升级", shadowOf(dialog).getTitle());
        ((ViewGroup) shadowOf(dialog).getView()).getChildAt(button).performClick();
        idle();
    }

    @Test
    public void newerVersionIsDownloadedWholeThenInitCompletes() throws Exception {
        // Mounted external storage is needed for the APK to be written here. The failed-download
        // test leaves this unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Result<String> result = initWithUpdate("1001");
        // A null code shows that init is waiting on the dialog.
        assertNull(result.code);
        answerUpdateDialog(0);
        idleUntil(() -> result.code != null);
        assertEquals(0, (int) result.code);
        File apk = new File(Environment.getExternalStorageDirectory(), "com.yy.game.update/1001/2.0.apk");
        // 65536 matches the file size the server reports (see updateInfoComesFromTheUpdateServer),
        // which shows the whole file arrived.
        assertEquals(65536, apk.length());
    }

    @Test
    public void failedDownloadClosesTheDialogAndCompletesInit() throws Exception {
        Result<String> result = initWithUpdate("1001");
        // The socket is closed before the dialog is answered, so nothing listens on its port and
        // HTTP connections through the proxy are refused. Only the plain HTTP proxy is redirected.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            answerUpdateDialog(0);
            idleUntil(() -> result.code != null);
        } finally {
            // System properties outlive the test, so the port is restored even if the test fails.
            System.setProperty("http.proxyPort", String.valueOf(server().getPort()));
        }
        assertEquals(0, (int) result.code);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cancelOrNoNewerVersionCompletesInitAtOnce() throws Exception {
        Result<String> cancelled = initWithUpdate("1001");
        answerUpdateDialog(1);
        // Cancelling completes init inside the click's idle, with no waiting.
        assertEquals(0, (int) cancelled.code);

        // Reset so the later null check cannot see the first dialog.
        ShadowAlertDialog.reset();
        Result<String> current = initWithUpdate("1002");
        assertEquals(0, (int) current.code);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateInfoComesFromTheUpdateServer() throws Exception {
        server();
        Result<UpdateInfo> found = new Result<UpdateInfo>();
        // Maps the (ok, info) callback into a Result, so code 1 means found.
        new Update("1001").GetUpdateInfo((ok, info) -> found.callback(ok ? 1 : 0, info));
        Result<UpdateInfo> missing = new Result<UpdateInfo>();
        new Update("9999").GetUpdateInfo((ok, info) -> missing.callback(ok ? 1 : 0, info));
        // Both requests are sent before waiting and may finish in either order.
        idleUntil(() -> found.code != null && missing.code != null);

        assertEquals(1, (int) found.code);
        assertEquals("2.0", found.value.getVersion());
        assertEquals("2", found.value.getCodeVersion());
        assertEquals(65536, found.value.getFileSize());
        assertEquals(0, (int) missing.code);
    }

    @Test
    public void makeUpdateInfoReadsForceAndSizeAndNeedsTheVersions() throws Exception {
        Update update = new Update("7");
        // org.json accepts these unquoted keys and single-quoted values. The closing brace is left
        // off so that each use can append either a force field or "}".
        String full = "{apkVersion:'3.1',apkUrl:'http://u/a.apk',apkCodeVersion:'31',apkUpdateDate:'d',apkSize:'1234'";
        UpdateInfo forced = update.makeUpdateInfo(new JSONObject(full + ",force:'1'}"));
        assertTrue(forced.isForce());
        assertEquals(1234, forced.getFileSize());
        assertEquals("7", forced.getGameId());
        // Without a force field, force is false.
        assertFalse(update.makeUpdateInfo(new JSONObject(full + "}")).isForce());

        // A missing apkSize still yields an UpdateInfo, with size 0.
        UpdateInfo noSize = update.makeUpdateInfo(new JSONObject("{apkVersion:'3.1',apkUrl:'u',apkCodeVersion:'31',force:'1'}"));
        assertEquals(0, noSize.getFileSize());
        assertTrue(noSize.isForce());
        // Without apkCodeVersion, or with null JSON, makeUpdateInfo returns null.
        assertNull(update.makeUpdateInfo(new JSONObject("{apkVersion:'3.1',apkUrl:'u'}")));
        assertNull(update.makeUpdateInfo(null));
    }
}
