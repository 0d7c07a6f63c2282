/*
 * Tests for the login screen driven through the SDK. A helper opens the screen from YYGame.login,
 * fills in the account and password, sets the save-password box, clicks login and waits for code
 * 0. The tests check the session returned, the toasts for empty fields and a wrong password, and
 * cancelling with back. They also check that a saved password prefills the screen and logs in by
 * session key, that accounts can be forgotten from the dropdown, and that a ticket passed in the
 * game's intent logs in. The last test checks that screens take the game's orientation and report
 * their visits.
 */
package com.yy.gamesdk;

import static com.yy.gamesdk.TestHost.Result;
import static com.yy.gamesdk.TestHost.appInfo;
import static com.yy.gamesdk.TestHost.click;
import static com.yy.gamesdk.TestHost.game;
import static com.yy.gamesdk.TestHost.idleUntil;
import static com.yy.gamesdk.TestHost.init;
import static com.yy.gamesdk.TestHost.startedScreen;
import static com.yy.gamesdk.TestHost.text;
import static com.yy.gamesdk.TestHost.type;
import static com.yy.gamesdk.TestHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.yy.gamesdk.act.YYGLogin;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.LoginHelper;
import com.yy.gamesdk.utils.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * YYGame.login starts the login screen, and startedScreen returns that started activity.
     */
    private YYGLogin openLogin(Activity game, Result<LoginInfo> result) throws Exception {
        YYGame.getInstance().login(game, result);
        return startedScreen(YYGLogin.class);
    }

    private LoginInfo login(Activity game, String account, String password, boolean savePassword) throws Exception {
        Result<LoginInfo> result = new Result<LoginInfo>();
        YYGLogin screen = openLogin(game, result);
        type(screen, "username", account);
        type(screen, "password", password);
        ((CheckBox) view(screen, "savepwd")).setChecked(savePassword);
        click(screen, "loginbtn");
        // Login finishes asynchronously, so the helper waits for the callback before checking for
        // code 0.
        idleUntil(() -> result.code != null);
        assertEquals(0, (int) result.code);
        return result.value;
    }

    @Test
    public void loginWithPasswordGivesTheGameItsSession() throws Exception {
        Activity game = game();
        init(game, appInfo("1001"));
        LoginInfo info = login(game, "13800000002", "qwe456", false);

        assertEquals("13800000002", info.getAccount());
        assertEquals("13800000002", info.getUsername());
        // The test expects a sid of 32 characters, a non-empty time and a udbid above int's range.
        assertEquals(32, info.getSid().length());
        assertFalse(info.getTime().isEmpty());
        assertEquals(50000002L, info.getYYUid());
        assertEquals(3000000002L, info.getUdbid());
        // The same session is stored as GameInfoManager's current user.
        assertEquals(info.getSid(), GameInfoManager.getInstance().getUserInfo().getSid());
    }

    @Test
    public void loginScreenRefusesEmptyFieldsAndWrongPasswordAndBackCancels() throws Exception {
        Activity game = game();
        init(game, appInfo("1001"));
        // LoginHelper.init is called before the screen opens so that the saved-user list it keeps
        // is loaded.
        LoginHelper.init();
        Result<LoginInfo> result = new Result<LoginInfo>();
        YYGLogin screen = openLogin(game, result);
        type(screen, "username", "");
        click(screen, "loginbtn");
        // The username is checked before the password, and each empty field gives its own toast
        // without calling back.
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(screen, "username", "13800000002");
        type(screen, "password", "");
        click(screen, "loginbtn");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        type(screen, "password", "nope");
        click(screen, "loginbtn");
        // The test waits for the server's "-9" to appear in a toast. A failed login must not call
        // back.
        idleUntil(() -> ShadowToast.getTextOfLatestToast().contains("-9"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("密码错误"));
        assertNull(result.code);

        // Back cancels the screen with code 10004 and a null value.
        screen.onBackPressed();
        idleUntil(() -> result.code != null);
        assertEquals(10004, (int) result.code);
        assertNull(result.value);
    }

    @Test
    public void savedPasswordPrefillsTheScreenAndLogsInBySessionKey() throws Exception {
        Activity game = game();
        init(game, appInfo("1001"));
        LoginHelper.init();
        login(game, "13800000002", "qwe456", false);
        login(game, "13800000001", "abc123", true);
        // Only the account logged in with the box checked keeps a session key.
        assertTrue(LoginHelper.hasSessionKey("13800000001"));
        assertFalse(LoginHelper.hasSessionKey("13800000002"));

        Result<LoginInfo> result = new Result<LoginInfo>();
        YYGLogin screen = openLogin(game, result);
        assertEquals("13800000001", text(screen, "username"));
        // The password field shows the "#defaultPwd#" placeholder, not the real password.
        assertEquals("#defaultPwd#", text(screen, "password"));

        click(screen, "username_dropdown");
        PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup users = list.getContentView().findViewById(util.getResourceIdByName("id", "lv_pop_list"));
        // Both accounts are listed, and the test expects index 1 to be 13800000002, the one logged
        // in earlier.
        assertEquals(2, users.getChildCount());
        View older = users.getChildAt(1);
        assertEquals("13800000002", older.getTag());
        // Tapping the forget icon removes that row and its saved entry.
        older.findViewById(util.getResourceIdByName("id", "img_pop_list_item_forget")).performClick();
        assertEquals(1, users.getChildCount());
        assertEquals(1, LoginHelper.getLoginedUserInfos().size());
        // Reloading still finds only 13800000001, which shows the removal was stored and not only
        // dropped from memory.
        LoginHelper.init();
        assertEquals("13800000001", LoginHelper.getLoginedUserInfos().get(0).username);

        // Logging in with the placeholder still in the field must succeed, using the saved session
        // key.
        click(screen, "loginbtn");
        idleUntil(() -> result.code != null);
        assertEquals(0, (int) result.code);
        assertEquals("13800000001", result.value.getAccount());
    }

    @Test
    public void ticketFromAGameCentreLogsIn() throws Exception {
        Intent fromGameCentre = new Intent();
        // The game's launch intent carries a ticket as chunk_data and an account name as uname.
        fromGameCentre.putExtra("com.duowan.mobile.chunk_data", new byte[] {7, 1, 2});
        fromGameCentre.putExtra("com.duowan.mobile.uname", "centre_user");
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class, fromGameCentre).setup();
        try {
            init(game.get(), appInfo("1001"));
            Result<LoginInfo> result = new Result<LoginInfo>();
            YYGLogin screen = openLogin(game.get(), result);
            // idle lets the screen read the ticket, which must put the name into the username
            // field.
            TestHost.idle();
            assertEquals("centre_user", text(screen, "username"));
            click(screen, "loginbtn");
            idleUntil(() -> result.code != null);
            assertEquals(0, (int) result.code);
            assertEquals("centre_user", result.value.getAccount());
        } finally {
            // The game activity is driven through pause, stop and destroy even when an assertion
            // fails.
            game.pause().stop().destroy();
        }
    }

    @Test
    public void screensFollowTheGameOrientationAndReportTheirVisits() throws Exception {
        Activity game = game();
        AppInfo info = appInfo("1001");
        info.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        init(game, info);
        YYGLogin screen = openLogin(game, new Result<LoginInfo>());
        // The login screen must request the landscape orientation given in AppInfo.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        // Opening the screen must also log its visit under YYAnalyse.
        assertTrue(ShadowLog.getLogsForTag("YYAnalyse").stream()
                .anyMatch(l -> l.msg.equals("onResume: " + YYGLogin.class.getName())));
    }
}
