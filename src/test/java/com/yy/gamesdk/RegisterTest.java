package com.yy.gamesdk;

import static com.yy.gamesdk.TestHost.Result;
import static com.yy.gamesdk.TestHost.SmsInbox;
import static com.yy.gamesdk.TestHost.appInfo;
import static com.yy.gamesdk.TestHost.click;
import static com.yy.gamesdk.TestHost.game;
import static com.yy.gamesdk.TestHost.idleUntil;
import static com.yy.gamesdk.TestHost.init;
import static com.yy.gamesdk.TestHost.startedController;
import static com.yy.gamesdk.TestHost.startedScreen;
import static com.yy.gamesdk.TestHost.text;
import static com.yy.gamesdk.TestHost.type;
import static com.yy.gamesdk.TestHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import com.yy.gamesdk.act.YYGLogin;
import com.yy.gamesdk.act.YYGRegistGetAC;
import com.yy.gamesdk.act.YYGRegistPwd;
import com.yy.gamesdk.act.YYGRetrieveGetAC;
import com.yy.gamesdk.act.YYGRetrievePwd;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Captures the run of digits after the label and its full-width colon; codeIn fails with the
     * whole body as its message when there is none.
     */
    private static final Pattern CODE = Pattern.compile("验证码：(\\d+)");

    /** Bodies of the SMS inbox, newest first. */
    private static List<String> inbox() {
        List<String> bodies = new ArrayList<String>();
        // Sorted by date descending, so index 0 is always the newest message.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://sms/inbox"), new String[] {"body"}, null, null, "date desc");
        while (cursor.moveToNext()) {
            bodies.add(cursor.getString(0));
        }
        cursor.close();
        return bodies;
    }

    private static String codeIn(String body) {
        Matcher m = CODE.matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    /** Lets the SMS sent a moment ago arrive. */
    private static void smsArrives() {
        // Advances the main looper's clock by two seconds, running every task scheduled in that
        // window, including the delayed delivery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void clickAndWaitForToast(Activity screen, String name, String part) {
        // Resetting first makes the wait below end on the toast this click causes, not one left
        // over from an earlier step.
        ShadowToast.reset();
        click(screen, name);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains(part));
    }

    /** The code screen's resend countdown. */
    private static Thread countdown(Activity screen) throws Exception {
        // Reads the private timerThread field declared on the screen's own class, so it works only
        // for classes that declare it, as both password screens do.
        Field field = screen.getClass().getDeclaredField("timerThread");
        field.setAccessible(true);
        return (Thread) field.get(screen);
    }

    /** Closes the code screen as the system does; its countdown ends with it. */
    private static void destroy(ActivityController<? extends Activity> screen) throws Exception {
        Thread countdown = countdown(screen.get());
        screen.pause().stop().destroy();
        // join waits at most two seconds; the assertion then fails if the thread outlived its
        // activity.
        countdown.join(2000);
        assertFalse(countdown.isAlive());
    }

    /** Logs in on the screen the SDK opened after the account change; the game's callback gets it. */
    private static void loginThere(Result<LoginInfo> result, String phone, String password) {
        // The SDK opens this screen with UserName and PassWord extras; the name must also show in
        // the username field, and the password is typed again before logging in.
        YYGLogin login = startedScreen(YYGLogin.class);
        assertEquals(phone, login.getIntent().getStringExtra("UserName"));
        assertEquals(password, login.getIntent().getStringExtra("PassWord"));
        assertEquals(phone, text(login, "username"));
        type(login, "password", password);
        click(login, "loginbtn");
        idleUntil(() -> result.code != null);
        assertEquals(0, (int) result.code);
        // The callback given to login in openLogin receives this login, so the account change
        // hands back to the game's original request.
        assertEquals(phone, result.value.getAccount());
    }

    /** The login screen, opened by the game's login call once the SDK is ready. */
    private static YYGLogin openLogin(Result<LoginInfo> result) throws Exception {
        // Installed before any code is requested so that the SMS sent later can reach the inbox.
        SmsInbox.install();
        Activity game = game();
        init(game, appInfo("1001"));
        YYGame.getInstance().login(game, result);
        return startedScreen(YYGLogin.class);
    }

    /**
     * Covers the get-code screen's checks for an empty phone and an already registered number,
     * then the password screen. The code from each SMS is filled in, and the resend button counts
     * down from 90 seconds and re-enables when its thread ends. A second SMS replaces the code,
     * and an empty code, an empty password or a wrong code is refused before the right one
     * registers and logs in.
     */
    @Test
    public void registerByPhoneFillsTheCodeFromEachSmsAndLogsIn() throws Exception {
        Result<LoginInfo> result = new Result<LoginInfo>();
        YYGLogin login = openLogin(result);

        click(login, "header_rightbtn");
        YYGRegistGetAC getAc = startedScreen(YYGRegistGetAC.class);
        type(getAc, "phone", "");
        click(getAc, "getac");
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(getAc, "phone", "13800000001");
        clickAndWaitForToast(getAc, "getac", "该手机号码已经注册过");
        // A refused number opens no next screen.
        assertNull(shadowOf(getAc).getNextStartedActivity());

        String phone = "13700000001";
        type(getAc, "phone", phone);
        click(getAc, "getac");
        ActivityController<YYGRegistPwd> pwdScreen = startedController(YYGRegistPwd.class);
        YYGRegistPwd pwd = pwdScreen.get();
        assertEquals(phone, pwd.getIntent().getStringExtra("PhoneNo"));
        assertEquals(phone, text(pwd, "phoneno"));
        Button resend = view(pwd, "getac");
        // The countdown label is not set at once, hence the wait; it starts at 90 and keeps the
        // button disabled.
        idleUntil(() -> resend.getText().toString().endsWith("秒后重新获取"));
        assertEquals("90秒后重新获取", resend.getText().toString());
        assertFalse(resend.isEnabled());

        smsArrives();
        List<String> sms = inbox();
        assertEquals(1, sms.size());
        assertTrue(sms.get(0), sms.get(0).contains("注册"));
        String first = codeIn(sms.get(0));
        assertEquals(first, text(pwd, "ac"));

        // The countdown ends as it does after its 90 seconds, and the button can be used again.
        countdown(pwd).interrupt();
        idleUntil(() -> resend.isEnabled());
        assertEquals("获取验证码", resend.getText().toString());
        click(pwd, "getac");
        smsArrives();
        sms = inbox();
        assertEquals(2, sms.size());
        // sms.get(0) is now the newer message, and the ac field must hold its code rather than the
        // first one.
        String second = codeIn(sms.get(0));
        assertEquals(second, text(pwd, "ac"));
        idleUntil(() -> resend.getText().toString().endsWith("秒后重新获取"));
        assertEquals("90秒后重新获取", resend.getText().toString());

        type(pwd, "ac", "");
        type(pwd, "pwd", "new321");
        click(pwd, "ok");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(pwd, "ac", second);
        type(pwd, "pwd", "");
        click(pwd, "ok");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit value that cannot equal the real code, so the server must answer with
        // the wrong-code error.
        type(pwd, "ac", second.equals("000000") ? "111111" : "000000");
        type(pwd, "pwd", "new321");
        clickAndWaitForToast(pwd, "ok", "验证码不正确");
        assertNull(shadowOf(pwd).getNextStartedActivity());

        type(pwd, "ac", second);
        click(pwd, "ok");
        // Success is awaited by its exact toast before the login screen that follows is looked up.
        idleUntil(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
        loginThere(result, phone, "new321");
        // Destroyed last so that the countdown restarted by the resend is shown to end with the
        // screen.
        destroy(pwdScreen);
    }

    /**
     * Recovery refuses an unknown number. For a known one it fills the code from an SMS mentioning
     * 修改, refuses a new password equal to the account's current pass789, and accepts a different
     * one, which then logs in.
     */
    @Test
    public void retrievePasswordRefusesTheOldOneAndLogsInWithTheNew() throws Exception {
        Result<LoginInfo> result = new Result<LoginInfo>();
        YYGLogin login = openLogin(result);

        click(login, "retrieve");
        YYGRetrieveGetAC getAc = startedScreen(YYGRetrieveGetAC.class);
        type(getAc, "phone", "13700000009");
        clickAndWaitForToast(getAc, "getac", "该用户不存在");
        assertNull(shadowOf(getAc).getNextStartedActivity());

        String phone = "13900000003";
        type(getAc, "phone", phone);
        click(getAc, "getac");
        ActivityController<YYGRetrievePwd> pwdScreen = startedController(YYGRetrievePwd.class);
        YYGRetrievePwd pwd = pwdScreen.get();
        assertEquals(phone, pwd.getIntent().getStringExtra("PhoneNo"));
        smsArrives();
        List<String> sms = inbox();
        assertEquals(1, sms.size());
        assertTrue(sms.get(0), sms.get(0).contains("修改"));
        assertEquals(codeIn(sms.get(0)), text(pwd, "ac"));

        type(pwd, "pwd", "pass789");
        clickAndWaitForToast(pwd, "ok", "新密码跟旧密码相同");
        assertNull(shadowOf(pwd).getNextStartedActivity());

        type(pwd, "pwd", "pass790");
        click(pwd, "ok");
        idleUntil(() -> "修改密码成功".equals(ShadowToast.getTextOfLatestToast()));
        loginThere(result, phone, "pass790");
        destroy(pwdScreen);
    }

    /**
     * The get-code screen's otherregist button hands off to a VIEW intent for the web recovery
     * page and finishes itself.
     */
    @Test
    public void otherWayOpensTheWebRecoveryPage() throws Exception {
        YYGLogin login = openLogin(new Result<LoginInfo>());
        click(login, "retrieve");
        YYGRetrieveGetAC getAc = startedScreen(YYGRetrieveGetAC.class);

        click(getAc, "otherregist");
        // Read from the application's queue of started activities.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(web);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://accounts.example/account/forgetPassword2.do"), web.getData());
        assertTrue(getAc.isFinishing());
    }
}
