/*
 * Tests for init. With a channel provider registered, init must fetch the game's detail for that
 * channel, register the "ali" payment and count runs in preferences. The install event is sent
 * only on the first run. A Debug flag is read from the external properties file, and a missing
 * callback makes each call throw. Before init, login and pay answer with a code through their
 * callbacks. The GameInfoManager and YYGame singletons are reset through reflection where a test
 * needs them fresh.
 */
package com.yy.gamesdk;

import static com.yy.gamesdk.TestHost.Result;
import static com.yy.gamesdk.TestHost.appInfo;
import static com.yy.gamesdk.TestHost.game;
import static com.yy.gamesdk.TestHost.init;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.yy.gamesdk.callbacks.YYGameSDKCallbackNullException;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.payment.PayInfo;
import com.yy.gamesdk.payment.PayManager;
import com.yy.gamesdk.utils.util;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /** The host app's channel provider, serving the shared channel file. */
    public static class ChannelProvider extends TestHost.Provider {
        /**
         * Each open rewrites channel.xml in the cache folder and returns it read-only, so every
         * read gets the same content.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = new File(getContext().getCacheDir(), "channel.xml");
                FileWriter out = new FileWriter(file);
                // The channel id has spaces around it, and the test expects "c7", so init must
                // trim it.
                out.write("<data><channelid> c7 </channelid><channeldesc>Seven</channeldesc></data>");
                out.close();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // IOException is wrapped because openFile declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * This counts the YYAnalyse messages that start with "onEvent: install".
     */
    private static long installEvents() {
        return ShadowLog.getLogsForTag("YYAnalyse").stream().filter(l -> l.msg.startsWith("onEvent: install")).count();
    }

    @Test
    public void initFetchesTheGameDetailForTheChannelAndCountsTheFirstRun() throws Exception {
        // The provider is registered under the authority the SDK reads the channel from.
        Robolectric.setupContentProvider(ChannelProvider.class, "com.yy.gamesdk.yygamesdkprovider");
        init(game(), appInfo("1001"));

        assertEquals("Demo Game", GameInfoManager.getInstance().getGameName());
        assertEquals("c7", GameInfoManager.getInstance().getGameJsonInfo().getString("channel"));
        // After the first init the RunTime counter is 1, and exactly one install event has been
        // logged.
        assertEquals(1, util.getSharedPreferences().getInt("RunTime", 0));
        assertEquals(1, installEvents());
        assertNotNull(PayManager.getInstance().getPayment("ali"));

        // A second init raises RunTime to 2 but adds no install event, so the install event fires
        // only on the first run.
        init(game(), appInfo("1001"));
        assertEquals(2, util.getSharedPreferences().getInt("RunTime", 0));
        assertEquals(1, installEvents());
    }

    @Test
    public void initCompletesWhenTheServerHasNoDetail() throws Exception {
        // App id 9999 gets no detail from the server, yet init must still finish and keep the app
        // id.
        init(game(), appInfo("9999"));
        assertEquals("9999", GameInfoManager.getInstance().getAppInfo().getAppId());
    }

    @Test
    public void debugFlagComesFromTheExternalProperties() throws Exception {
        // Storage is marked mounted so that getConfigPath points to a writable folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File config = new File(util.getConfigPath(), "properties.dat");
        config.getParentFile().mkdirs();
        FileWriter out = new FileWriter(config);
        // A Debug value of 1 must turn the debug flag on.
        out.write("Debug=1\n");
        out.close();
        // The singleton is cleared so that init builds a new GameInfoManager, which reads the
        // file.
        Field instance = GameInfoManager.class.getDeclaredField("sGameInfoManager");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            init(game(), appInfo("1001"));
            assertTrue(GameInfoManager.getInstance().isDebug());
        } finally {
            // It is cleared again afterwards so that later tests don't inherit the debug state.
            instance.set(null, null);
        }
    }

    @Test
    public void everyCallNeedsACallback() throws Exception {
        Activity game = game();
        YYGame sdk = YYGame.getInstance();
        int thrown = 0;
        try {
            sdk.init(game, appInfo("1001"), null);
        } catch (YYGameSDKCallbackNullException e) {
            thrown++;
        }
        try {
            sdk.login(game, null);
        } catch (YYGameSDKCallbackNullException e) {
            thrown++;
        }
        try {
            sdk.pay(game, new PayInfo(), null);
        } catch (YYGameSDKCallbackNullException e) {
            thrown++;
        }
        try {
            sdk.exitSDK(game, null);
        } catch (YYGameSDKCallbackNullException e) {
            thrown++;
        }
        // All four calls must throw when their callback is null.
        assertEquals(4, thrown);
    }

    @Test
    public void loginAndPayAreRefusedBeforeInit() throws Exception {
        // Clearing the YYGame singleton gives an instance on which init was never called.
        Field instance = YYGame.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Result<LoginInfo> login = new Result<LoginInfo>();
        YYGame.getInstance().login(game(), login);
        Result<String> pay = new Result<String>();
        YYGame.getInstance().pay(game(), new PayInfo(), pay);
        // Before init, both calls answer code 10002 through the callback instead of throwing.
        assertEquals(10002, (int) login.code);
        assertEquals(10002, (int) pay.code);
    }
}
