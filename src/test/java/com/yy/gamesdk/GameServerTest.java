/*
 * Covers entering a game server, role reports and exit. Zone mapping is checked by resetting
 * YYGame's static lastServer and watching the YYAnalyse log and AppInfo. Role reports are checked
 * as the request fields the server records in roleReports. Exit is checked for logging "flush" at
 * once and calling back only after the main looper runs.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.yy.gamesdk.logic.GameInfoManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Entering a game server, role reports and exit. */
@RunWith(RobolectricTestRunner.class)
public class GameServerTest {

    /**
     * ShadowLog keeps every message logged under the tag, and this looks for an exact match.
     */
    private static boolean logged(String line) {
        return ShadowLog.getLogsForTag("YYAnalyse").stream().anyMatch(l -> l.msg.equals(line));
    }

    @Test
    public void enteringAServerSetsTheMappedZoneOnceAndIgnoresEmptyOrSame() throws Exception {
        init(game(), appInfo("1001"));
        // lastServer is static and can be left over from earlier tests. Setting it to "" makes
        // "s2" count as a server change.
        Field last = YYGame.class.getDeclaredField("lastServer");
        last.setAccessible(true);
        last.set(null, "");
        AppInfo info = GameInfoManager.getInstance().getAppInfo();

        YYGame.getInstance().enterGameServer("s2", "r1", "hero");
        // The zone is applied asynchronously, so the test waits for its log line before checking
        // that "s2" maps to "102".
        idleUntil(() -> logged("setGameServiceZone: 102"));
        assertEquals("102", info.getGameZone());

        // "kept" marks the zone, so any later overwrite would show.
        info.setGameZone("kept");
        // The same server again, then an empty name, then null, must all leave the zone unchanged.
        YYGame.getInstance().enterGameServer("s2", "r1", "hero");
        YYGame.getInstance().enterGameServer("", "r1", "hero");
        YYGame.getInstance().enterGameServer(null, "r1", "hero");
        assertEquals("kept", info.getGameZone());
    }

    /**
     * The count is taken before the report is triggered, and the test waits for the list to grow.
     * Because reports are appended in order, the first new entry is the one this call caused.
     */
    private Map<String, String> nextReport(List<Map<String, String>> reports, Runnable report) {
        int before = reports.size();
        report.run();
        idleUntil(() -> reports.size() > before);
        return reports.get(before);
    }

    @Test
    public void roleReportsReachTheStatsServerEncrypted() throws Exception {
        List<Map<String, String>> reports = server().roleReports;
        init(game(), appInfo("1001"));
        // The zone and user are set directly, without entering a server or logging in, so the
        // report fields come from known values.
        GameInfoManager.getInstance().getAppInfo().setGameZone("101");
        LoginInfo user = new LoginInfo();
        user.setUsername("bob");
        user.setAccount("13800000001");
        user.setYYUid(50000001L);
        GameInfoManager.getInstance().setUserInfo(user);

        Map<String, String> created = nextReport(reports, () -> YYGame.getInstance().OnCreateNewRole("勇者"));
        assertEquals("/game_profile", created.get("act"));
        // gam carries the app id, gse the zone and pas the username.
        assertEquals("1001", created.get("gam"));
        assertEquals("101", created.get("gse"));
        assertEquals("bob", created.get("pas"));
        assertEquals("50000001", created.get("yyuid"));
        // The test expects udbid to carry the account string set on the user, not getUdbid.
        assertEquals("13800000001", created.get("udbid"));
        assertTrue(created.get("json_data").contains("\"new_role\""));
        assertTrue(created.get("json_data").contains("\"role_name\":\"勇者\""));

        Map<String, String> levelled = nextReport(reports, () -> YYGame.getInstance().OnRoleLevelChanged("勇者", 12));
        assertTrue(levelled.get("json_data").contains("\"level_change\""));
        // The level is passed as the int 12 but appears in json_data as the string "12".
        assertTrue(levelled.get("json_data").contains("\"role_level\":\"12\""));
    }

    @Test
    public void exitFlushesTheAnalyticsThenCallsBackFromTheMainLoop() throws Exception {
        Activity game = game();
        init(game, appInfo("1001"));
        Result<String> result = new Result<String>();
        YYGame.getInstance().exitSDK(game, result);
        // "flush" is already logged when exitSDK returns, while the callback has not yet run.
        assertTrue(logged("flush"));
        assertNull(result.code);
        // The callback arrives only once the main looper runs, with code 20001 and an empty
        // string.
        idle();
        assertEquals(20001, (int) result.code);
        assertEquals("", result.value);
    }
}
