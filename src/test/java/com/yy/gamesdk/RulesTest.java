/*
 * Pins down rules of the SDK's helpers directly, without the screens. It covers how UrlBuilder
 * encodes and joins parameters, how SdkSharedDataParser keeps XML text per element name, where
 * ShareFileTool finds the channel, and how LoginHelper stores logged-in users across reloads. It
 * also covers how UdbManager maps error codes and which server answers let a login succeed. The
 * helper listener adapts a UdbManager callback into a Result so the tests can wait on its code.
 */
package com.yy.gamesdk;

import static com.yy.gamesdk.TestHost.Result;
import static com.yy.gamesdk.TestHost.appInfo;
import static com.yy.gamesdk.TestHost.game;
import static com.yy.gamesdk.TestHost.idleUntil;
import static com.yy.gamesdk.TestHost.init;
import static com.yy.gamesdk.TestHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.yy.gamesdk.logic.LoginHelper;
import com.yy.gamesdk.logic.LoginHelper.LoginedUserInfo;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.utils.SdkSharedDataParser;
import com.yy.gamesdk.utils.ShareFileTool;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;
import com.yy.udbsdk.UIError;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * onCancel records nothing, so a cancelled call would leave the Result's code null.
     */
    private static UdbManager.UdbListener listener(Result<Bundle> result) {
        return new UdbManager.UdbListener() {
            @Override
            public void onResult(int code, Bundle info) {
                result.callback(code, info);
            }

            @Override
            public void onCancel() {
            }
        };
    }

    private static LoginedUserInfo user(String name, String sessionKey) {
        LoginedUserInfo info = new LoginedUserInfo();
        info.username = name;
        info.sessionKey = sessionKey;
        return info;
    }

    private static List<String> users() {
        // Each user is rendered as name:sessionKey, so an empty key shows as a trailing colon.
        return LoginHelper.getLoginedUserInfos().stream().map(u -> u.username + ":" + u.sessionKey).toList();
    }

    private static SdkSharedDataParser parse(String xml) {
        return new SdkSharedDataParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void urlBuilderJoinsPairsInOrderWithEncodedValues() {
        // Parameters keep their insertion order. Values are form-encoded as UTF-8, so the space
        // becomes +, & and = are percent-escaped, and the number is added as its decimal text.
        UrlBuilder url = new UrlBuilder("http://h/p");
        url.add("z", "a b");
        url.add("a", "x&y=z");
        url.add("n", 7);
        url.add("cn", "中文");
        assertEquals("http://h/p?z=a+b&a=x%26y%3Dz&n=7&cn=%E4%B8%AD%E6%96%87", url.Build());

        // makeUrl joins pairs the same way but with no base or question mark, in the map's
        // iteration order, hence a LinkedHashMap.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("b", "1 2");
        params.put("a", "é");
        assertEquals("b=1+2&a=%C3%A9", UrlBuilder.makeUrl(params));
    }

    @Test
    public void sharedDataParserKeepsTheTrimmedTextOfEachName() {
        // Text is trimmed and each inner newline or &#13; carriage return becomes one space. A
        // repeated name keeps its last value, and a nested element is stored under its own name.
        // Whitespace-only or element-only content stores nothing, so getSize counts the three
        // names a, c and d.
        SdkSharedDataParser data = parse("<data>\n  <a>  x\ny&#13;z </a>\n  <blank>   </blank>\n"
                + "  <c>1</c><c>2</c>\n  <p><d>中文</d></p></data>");
        assertEquals("x y z", data.getString("a"));
        assertEquals("2", data.getString("c"));
        assertEquals("中文", data.getString("d"));
        assertNull(data.getString("blank"));
        assertNull(data.getString("p"));
        assertEquals(3, data.getSize());

        // A null stream gives an empty parser rather than an exception.
        assertEquals(0, new SdkSharedDataParser(null).getSize());
        // a broken document keeps what was read before the error
        assertEquals("1", parse("<r><a>1</a><b>").getString("a"));
    }

    @Test
    public void channelFallsBackToThePreferencesUntilAProviderAnswers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Clears the static cache so getChannel reads again; the finally block clears it once more
        // so later tests start with no cached value.
        Field cache = ShareFileTool.class.getDeclaredField("sSharedData");
        cache.setAccessible(true);
        cache.set(null, null);
        try {
            // With no provider and no saved value both getters answer the empty string; a value
            // saved under channelid in the shared preferences is used next.
            assertEquals("", ShareFileTool.getChannel(app));
            assertEquals("", ShareFileTool.getChannelDesc(app));
            util.getSharedPreferences().edit().putString("channelid", "kept").commit();
            assertEquals("kept", ShareFileTool.getChannel(app));

            // a failed read is not cached: a provider that appears later wins and is saved
            Robolectric.setupContentProvider(InitTest.ChannelProvider.class, "com.yy.gamesdk.yygamesdkprovider");
            assertEquals("c7", ShareFileTool.getChannel(app));
            assertEquals("c7", util.getSharedPreferences().getString("channelid", null));
        } finally {
            cache.set(null, null);
        }
    }

    /**
     * addLoginedInfo drops users whose name is empty or null, and it replaces an earlier entry
     * with the same name and moves it to the end, so a:k1, b:k2, a:k3 leaves b:k2 then a:k3. init
     * reloads the stored list unchanged, and removeLoginedInfo deletes by name.
     */
    @Test
    public void loginedUsersAreKeptInTheFileAndAFailedLoginClearsTheSessionKey() throws Exception {
        Activity game = game();
        init(game, appInfo("9999")); // a game the server gives no sid for
        LoginHelper.init();
        LoginHelper.addLoginedInfo(user("a", "k1"));
        LoginHelper.addLoginedInfo(user("b", "k2"));
        LoginHelper.addLoginedInfo(user("a", "k3"));
        LoginHelper.addLoginedInfo(user("", "k4"));
        LoginHelper.addLoginedInfo(user(null, "k5"));
        assertEquals(List.of("b:k2", "a:k3"), users());
        LoginHelper.init();
        assertEquals(List.of("b:k2", "a:k3"), users());
        LoginHelper.removeLoginedInfo("b");
        LoginHelper.init();
        assertEquals(List.of("a:k3"), users());

        // the account service accepts, the server gives no sid: the login fails and the key is cleared
        LoginHelper.addLoginedInfo(user("13800000001", "AAAAAAAAAAAAAAAAAAAAAA=="));
        Result<Bundle> noSid = new Result<Bundle>();
        LoginHelper.login(game, "13800000001", "abc123", true, listener(noSid));
        idleUntil(() -> noSid.code != null);
        assertEquals(10000, (int) noSid.code);
        LoginHelper.init();
        assertEquals(List.of("a:k3", "13800000001:"), users());
    }

    @Test
    public void errorDescriptionsComeFromTheMapElseFromTheDetail() {
        // Each listed code maps to a fixed message whatever errorDetail holds; any other code,
        // such as -99 here, falls back to errorDetail.
        Object[][] known = {{-27, "无效手机号码"}, {-4, "该手机号码已经注册过"}, {-6, "验证码不正确"},
            {-7, "新密码跟旧密码相同"}, {-8, "该用户不存在"}, {-9, "密码错误"}, {-10, "登录拒绝"}};
        UIError error = new UIError();
        error.errorDetail = "detail";
        for (Object[] pair : known) {
            error.errorCode = (Integer) pair[0];
            assertEquals(pair[1], UdbManager.getErrorDesc(error));
        }
        error.errorCode = -99;
        assertEquals("detail", UdbManager.getErrorDesc(error));
    }

    @Test
    public void loginNeedsSidTimeAndAccountFromTheServer() throws Exception {
        Activity game = game();
        init(game, appInfo("1001"));
        String[] answer = new String[1];
        // A local HTTPS server on a free port, using the test server's SSL context, answers every
        // path with the current text of answer: status 200 when it starts with {, else 500.
        HttpsServer sidServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sidServer.setHttpsConfigurator(new HttpsConfigurator(server().getSslContext()));
        sidServer.createContext("/", ex -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer[0].startsWith("{") ? 200 : 500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        sidServer.start();
        // Points the test server's TLS traffic at this port for the loop; the finally block sets
        // it back to 0 and stops the server.
        server().setTlsTarget(sidServer.getAddress().getPort());
        try {
            // Only an answer with a non-empty sid, a time and an account gives 0. A JSON answer
            // missing any of them, or with an empty sid, gives 10001, and the 500 reply gives
            // 10000.
            Object[][] cases = {{"{sid:'s',time:'1',account:'a'}", 0}, {"{sid:'s',time:'1'}", 10001},
                {"{sid:'s',account:'a'}", 10001}, {"{time:'1',account:'a'}", 10001},
                {"{sid:'',time:'1',account:'a'}", 10001}, {"down", 10000}};
            for (Object[] c : cases) {
                answer[0] = (String) c[0];
                Result<Bundle> result = new Result<Bundle>();
                UdbManager.getInstance().login(game, "13800000001", "abc123", listener(result));
                idleUntil(() -> result.code != null);
                // The answer text is the assertion message, so a failure names its case.
                assertEquals(answer[0], c[1], result.code);
            }
        } finally {
            server().setTlsTarget(0);
            sidServer.stop(0);
        }
    }
}
