/*
 * Plays one complete game session under Robolectric and prints each SDK callback. It goes through
 * init, login through the login screen, entering server s1, creating a role, paying and backing
 * out of the pay page, and exit. Every callback prints its call, code and result and bumps a
 * shared counter. The session waits for the counter to reach 1, 2, 3 and then 4, so each step
 * starts only after the previous one has answered.
 */
package com.yy.gamesdk;

import static com.yy.gamesdk.TestHost.click;
import static com.yy.gamesdk.TestHost.idleUntil;
import static com.yy.gamesdk.TestHost.startedScreen;
import static com.yy.gamesdk.TestHost.type;

import android.app.Activity;

import com.yy.gamesdk.act.YYGLogin;
import com.yy.gamesdk.act.YYGPayWeb;
import com.yy.gamesdk.callbacks.YYGameSDKCallback;
import com.yy.gamesdk.payment.PayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

/**
 * The example game: run it with `mvn -B test -Dtest=ExampleGame`. Under Robolectric it plays a
 * game's Activity against the stand-ins and prints what the SDK calls back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * This counts every callback so far. waitForCallback compares it with a running total, not
     * with a count per step.
     */
    private int callbacks;

    private <T> YYGameSDKCallback<T> print(final String call) {
        // The counter is bumped only after the line is printed, so a wait that ends always follows
        // that callback's output.
        return (code, result) -> {
            System.out.println("[game] " + call + " -> " + code + " " + describe(result));
            callbacks++;
        };
    }

    private static String describe(Object result) {
        if (!(result instanceof LoginInfo)) {
            // Anything that is not a LoginInfo is printed in quotes, so null shows as "null" and
            // an empty result shows as "".
            return "\"" + result + "\"";
        }
        LoginInfo login = (LoginInfo) result;
        return "sid=" + login.getSid() + " time=" + login.getTime() + " account=" + login.getAccount()
                + " uname=" + login.getUsername() + " yyuid=" + login.getYYUid() + " udbid=" + login.getUdbid();
    }

    private void waitForCallback(int count) {
        // idleUntil keeps running the looper until the total reaches count. Passing 2 means the
        // login callback has arrived, not two new ones.
        idleUntil(() -> callbacks >= count);
    }

    @Test
    public void play() throws Exception {
        SdkServer server = TestHost.server();
        System.out.println("[game] SDK server stand-in on 127.0.0.1:" + server.getPort());
        // A bare Activity plays the game, and the SDK screens are started from it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        YYGame sdk = YYGame.getInstance();

        AppInfo info = new AppInfo();
        info.setAppId("1001");
        sdk.init(game, info, print("init"));
        waitForCallback(1);

        sdk.login(game, print("login"));
        // login opens the login screen, which is taken here so it can be filled in.
        YYGLogin login = startedScreen(YYGLogin.class);
        type(login, "username", "13800000001");
        type(login, "password", "abc123");
        click(login, "loginbtn");
        waitForCallback(2);

        sdk.enterGameServer("s1", "role-1", "Hero");
        // The zone is set asynchronously, so the session waits until s1 has been mapped to zone
        // "101".
        idleUntil(() -> "101".equals(info.getGameZone()));
        System.out.println("[game] enterGameServer s1 -> zone " + info.getGameZone());

        // The report count is read before the call, so the report at that index is the one this
        // role creation caused.
        int reports = server.roleReports.size();
        sdk.OnCreateNewRole("Hero");
        idleUntil(() -> server.roleReports.size() > reports);
        System.out.println("[game] OnCreateNewRole -> the server got " + server.roleReports.get(reports));

        PayInfo pay = new PayInfo();
        pay.setProductId("gem-60");
        pay.setProductName("60 gems");
        pay.setProductCount(1);
        pay.setAmount(6f);
        sdk.pay(game, pay, print("pay"));
        YYGPayWeb page = startedScreen(YYGPayWeb.class);
        System.out.println("[game] pay page opened: " + page.getIntent().getStringExtra("pay_url"));
        // Backing out of the pay page ends the payment, and that sends the third callback.
        page.onBackPressed();
        waitForCallback(3);

        sdk.exitSDK(game, print("exit"));
        waitForCallback(4);
    }
}
