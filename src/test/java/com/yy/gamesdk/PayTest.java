/*
 * Drives the SDK's pay flow under Robolectric. Each test initialises the SDK on a game activity,
 * calls pay, and inspects the YYGPayWeb screen that opens, its intent's pay_url extra and its
 * WebView. The helper shown replays onPageStarted on the pay URL so the screen treats the page as
 * its own. The helper js invokes a named method on a registered JavaScript bridge object by
 * reflection. Results arrive through a Result whose code stays null until the SDK answers, so
 * tests wait with idleUntil, and analytics are counted from log lines tagged YYAnalyse.
 */
package com.yy.gamesdk;

import static com.yy.gamesdk.TestHost.Result;
import static com.yy.gamesdk.TestHost.appInfo;
import static com.yy.gamesdk.TestHost.click;
import static com.yy.gamesdk.TestHost.game;
import static com.yy.gamesdk.TestHost.idle;
import static com.yy.gamesdk.TestHost.idleUntil;
import static com.yy.gamesdk.TestHost.init;
import static com.yy.gamesdk.TestHost.startedController;
import static com.yy.gamesdk.TestHost.startedScreen;
import static com.yy.gamesdk.TestHost.type;
import static com.yy.gamesdk.TestHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.webkit.WebView;

import com.yy.gamesdk.act.YYGLogin;
import com.yy.gamesdk.act.YYGPayWeb;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.payment.PayInfo;
import com.yy.gamesdk.payment.PayManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Base of the URL the pay screen is expected to load; the first test appends the query it
     * expects, in parameter order.
     */
    private static final String PAY_URL = "https://gpay.duowan.com/wap/index_v2.do?";

    /** The host app's manifest meta-data: iap=true switches MM IAP on (read at init). */
    private static void iapMetaData() {
        // Writes the meta-data into the package info the shadow package manager keeps, so it must
        // run before init for the SDK to read iap=true.
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putBoolean("iap", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
    }

    /**
     * Logs in through the real login screen with an account the test server accepts, and fails the
     * test unless the callback reports code 0; the pay URL's token carries this user name.
     */
    private static void login(Activity game) throws Exception {
        Result<LoginInfo> result = new Result<LoginInfo>();
        YYGame.getInstance().login(game, result);
        YYGLogin screen = startedScreen(YYGLogin.class);
        type(screen, "username", "13800000001");
        type(screen, "password", "abc123");
        click(screen, "loginbtn");
        idleUntil(() -> result.code != null);
        assertEquals(0, (int) result.code);
    }

    /**
     * Starts pay and returns the YYGPayWeb screen it opened, already marked as showing its pay
     * URL; the pay callback is not awaited here.
     */
    private static YYGPayWeb pay(Activity game, PayInfo info, Result<String> result) throws Exception {
        YYGame.getInstance().pay(game, info, result);
        return shown(startedScreen(YYGPayWeb.class));
    }

    /** The WebView starts on the pay page, as a real one does on loadUrl. */
    private static YYGPayWeb shown(YYGPayWeb screen) {
        // Reports the page start with the URL taken from the intent, so the screen sees its own
        // page begin; tests that visit another page call this again to go back.
        shadowOf(web(screen)).getWebViewClient().onPageStarted(web(screen), payUrl(screen), null);
        return screen;
    }

    private static String payUrl(YYGPayWeb screen) {
        return screen.getIntent().getStringExtra("pay_url");
    }

    private static WebView web(YYGPayWeb screen) {
        return view(screen, "webview");
    }

    /** Calls a method of a JavaScript bridge object as the page would. */
    private static void js(YYGPayWeb screen, String bridge, String name, Object... args) throws Exception {
        // A bridge is the object the screen registered under this name; the first public method
        // with a matching name is invoked, so overloads are not told apart and a wrong argument
        // count makes invoke throw.
        Object object = shadowOf(web(screen)).getJavascriptInterface(bridge);
        assertNotNull("no bridge " + bridge, object);
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(object, args);
                return;
            }
        }
        throw new AssertionError("no " + bridge + "." + name);
    }

    private static long events(String event) {
        // Counts only messages exactly equal to "onEvent: " plus the event, so a count of 1 means
        // the event was logged once in this test.
        return ShadowLog.getLogsForTag("YYAnalyse").stream().filter(l -> l.msg.equals("onEvent: " + event)).count();
    }

    /**
     * Checks that every PayInfo field reaches the pay URL form-encoded: the space becomes +, the
     * Chinese name is percent-encoded as UTF-8, the & and = inside cparam are escaped, and the
     * floats print as 30.0 and 10.0. The bridge's success report then finishes the flow only while
     * the WebView is on the pay page.
     */
    @Test
    public void payPageGetsTheOrderAndReportsPaidThroughTheBridge() throws Exception {
        Activity game = game();
        init(game, appInfo("1001"));
        login(game);
        PayInfo info = new PayInfo();
        info.setServerId("s1");
        info.setRoleId("r9");
        info.setRoleName("Hero One");
        info.setProductId("gem60");
        info.setProductName("钻石");
        info.setProductCount(3);
        info.setAmount(30f);
        info.setCparam("order=77&x=1");
        info.setPrice(10f);
        Result<String> result = new Result<String>();
        YYGPayWeb screen = pay(game, info, result);

        // The token is the logged-in user name after a prefix whose colon is encoded as %3A;
        // gameId 1001 comes from init's appInfo.
        String url = PAY_URL + "token=mgame_pay%3A13800000001&gameId=1001&serverId=s1&roleId=r9"
                + "&nickname=Hero+One&itemId=gem60&itemName=%E9%92%BB%E7%9F%B3&itemNum=3&amount=30.0"
                + "&cparam=order%3D77%26x%3D1&price=10.0";
        assertEquals(url, payUrl(screen));
        // Both the intent extra and the WebView's last loaded URL must match, so the screen loads
        // exactly the URL it was handed.
        assertEquals(url, shadowOf(web(screen)).getLastLoadedUrl());
        assertEquals(1, events("pay_result/begin"));

        WebView web = web(screen);
        // A page start on another host takes the screen off the pay page, so the bridge calls
        // below must not end the payment; idle lets any posted result run before the null check.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/", null);
        js(screen, "gamecenter", "onPayResult", 0);
        js(screen, "gamecenter", "closePage");
        idle();
        assertNull("another site's page can't close the pay page as paid", result.code);
        // Back on the pay page, the same two calls give code 0 with an empty value, a finishing
        // screen, and one success event with no cancel event.
        shown(screen);
        js(screen, "gamecenter", "onPayResult", 0);
        js(screen, "gamecenter", "closePage");
        idleUntil(() -> result.code != null);
        assertEquals(0, (int) result.code);
        assertEquals("", result.value);
        assertTrue(screen.isFinishing());
        assertEquals(1, events("pay_result/success"));
        assertEquals(0, events("pay_result/cancel"));
    }

    /**
     * Closing with the header back button before paying reports 10006 and a cancel event; once the
     * WebView has been asked for the success.do page, system back reports code 0 and a success
     * event instead.
     */
    @Test
    public void backClosesUnpaidUnlessTheSuccessPageWasReached() throws Exception {
        Activity game = game();
        init(game, appInfo("1001"));
        Result<String> unpaid = new Result<String>();
        YYGPayWeb screen = pay(game, new PayInfo(), unpaid);
        click(screen, "header_back");
        idleUntil(() -> unpaid.code != null);
        assertEquals(10006, (int) unpaid.code);
        assertTrue(screen.isFinishing());
        assertEquals(1, events("pay_result/cancel"));
        assertEquals(0, events("pay_result/success"));

        Result<String> paid = new Result<String>();
        screen = pay(game, new PayInfo(), paid);
        WebView web = web(screen);
        // Returning false lets the WebView load the success page itself, while the call still
        // marks the order as paid for the back press that follows.
        assertFalse(shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, "https://gpay.duowan.com/wap/success.do?orderId=1"));
        screen.onBackPressed();
        idleUntil(() -> paid.code != null);
        assertEquals(0, (int) paid.code);
        assertEquals(1, events("pay_result/success"));
        // Each pay call logs its own begin event, so two pays in this test give two.
        assertEquals(2, events("pay_result/begin"));
    }

    /**
     * The ali bridge's pay with an order that stays unpaid reports 10006 and finishes the screen;
     * once the activity is destroyed, its WebView must no longer have a parent.
     */
    @Test
    public void unpaidAlipayOrderClosesThePageAndItsWebView() throws Exception {
        Activity game = game();
        init(game, appInfo("1001"));
        Result<String> result = new Result<String>();
        YYGame.getInstance().pay(game, new PayInfo(), result);
        // A controller is taken rather than the screen alone so the test can drive the lifecycle
        // through to destroy.
        ActivityController<YYGPayWeb> page = startedController(YYGPayWeb.class);
        YYGPayWeb screen = shown(page.get());
        js(screen, "gamecenter_ali", "pay", "ali01", "partner=\"2088\"&total_fee=\"6.00\"");
        idleUntil(() -> result.code != null && screen.isFinishing());
        assertEquals(10006, (int) result.code);
        assertEquals(1, events("pay_result/cancel"));
        WebView web = web(screen);
        page.pause().stop().destroy();
        assertNull(web.getParent());
    }

    @Test
    public void unpaidMmOrderReloadsThePayPageAndIapNeedsMetaDataAndAppKey() throws Exception {
        Activity game = game();
        init(game, appInfo("1001"));
        assertNull(PayManager.getInstance().getPayment("IAP"));
        YYGPayWeb screen = pay(game, new PayInfo(), new Result<String>());
        assertNull(shadowOf(web(screen)).getJavascriptInterface("gamecenter_IAP"));
        assertFalse(payUrl(screen).contains("source="));

        iapMetaData();
        // The field is static, so setting it with a null target resets it for the whole process
        // and the next init fetches the detail again.
        Field detail = GameInfoManager.class.getDeclaredField("sGameInfoManager");
        detail.setAccessible(true);
        detail.set(null, null); // a detail from an earlier init would be kept
        init(game, appInfo("9999"));
        assertNull(PayManager.getInstance().getPayment("IAP"));

        init(game, appInfo("1002"));
        assertNotNull(PayManager.getInstance().getPayment("IAP"));
        Result<String> result = new Result<String>();
        screen = pay(game, new PayInfo(), result);
        String url = payUrl(screen);
        WebView web = web(screen);

        // Loading about:blank first means that a later match between getLastLoadedUrl and the pay
        // URL proves the screen reloaded the page.
        web.loadUrl("about:blank");
        js(screen, "gamecenter_IAP", "pay", "30000800000201", "order-1");
        idleUntil(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("订购失败.请使用其他支付方式(the MM stand-in takes no payment)", ShadowToast.getTextOfLatestToast());

        // Reset so that the second toast check cannot pass on the first toast's text.
        ShadowToast.reset();
        web.loadUrl("about:blank");
        // payFor10086 on the plain gamecenter bridge ends in the same reload and failure toast as
        // the IAP bridge.
        js(screen, "gamecenter", "payFor10086", "30000800000202", "order-2");
        idleUntil(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("订购失败"));
        // Neither failure reports a result to the game or closes the page.
        assertNull(result.code);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void mmIsOfferedOnlyInTheGameZonesOfTheDetail() throws Exception {
        iapMetaData();
        Activity game = game();
        AppInfo info = appInfo("1001");
        init(game, info);
        info.setGameZone("101");
        assertTrue(payUrl(pay(game, new PayInfo(), new Result<String>())).endsWith("&gameId=1001&source=yidong"));
        info.setGameZone("102");
        assertTrue(payUrl(pay(game, new PayInfo(), new Result<String>())).endsWith("&gameId=1001"));

        AppInfo other = appInfo("1002");
        init(game, other);
        other.setGameZone("999");
        assertTrue(payUrl(pay(game, new PayInfo(), new Result<String>())).endsWith("&gameId=1002&source=yidong"));
    }
}
