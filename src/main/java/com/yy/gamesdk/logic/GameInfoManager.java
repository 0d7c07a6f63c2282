/*
 * Holds process-wide game state in one lazily created instance: the app info given to init, an
 * optional JSON description of the game, the logged-in user's info and a run-source label. The
 * constructor reads an optional properties file from external storage, and init consults it to
 * force debug mode on. notifyGameZone clears the zone and asks a mapping endpoint through Netroid
 * to translate a partner server id; on success it stores the mapped id and broadcasts a
 * server-changed intent, which Report's receiver handles by reading the new zone back from here.
 * isDebug, the orientation accessors, notifyGameZone and getGameDetailUrl dereference the app
 * info, so init must be called first.
 */
package com.yy.gamesdk.logic;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.gamesdk.AppInfo;
import com.yy.gamesdk.LoginInfo;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.InternalConstans.Broadcast;
import com.yy.gamesdk.utils.ShareFileTool;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

import java.io.File;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoManager {
    public final static String TAG = "GameInfoManager";
    
    /**
     * Format template: the first %s receives the app id and the second the partner server id
     * passed to notifyGameZone.
     */
    private final static String SERVER_MAP_URL = "http://login-service.example/out/getServerByPartnerServerId.do?gameId=%s&partnerServerId=%s";
    /**
     * Created once by getInstance and never reset, so state lives for the whole process.
     */
    private static GameInfoManager sGameInfoManager = null;
    private AppInfo mGameInfo;
    private JSONObject mGameJsonInfo;
    /**
     * Starts as an empty LoginInfo rather than null; setUserInfo replaces the whole object.
     */
    private LoginInfo mUserInfo = new LoginInfo();
    private String mRunSource = RoleReportDef.RUN_SOURCE_FROM;
    private static String GAMENAME = "gameName";
    /**
     * Stays null when external storage is not mounted or the config file is absent, and init
     * checks for that.
     */
    private Properties mProperties = null;

    /**
     * The config is read only here, so a file created after the first getInstance call is not seen
     * in this process.
     */
    private GameInfoManager() {
        loadExternalConfig();
    }

    /**
     * Synchronized so two threads making the first call cannot each create an instance.
     */
    public static synchronized GameInfoManager getInstance() {
        if (sGameInfoManager == null)
            sGameInfoManager = new GameInfoManager();
        return sGameInfoManager;
    }

    public void init(AppInfo gameInfo) {
        mGameInfo = gameInfo;
        
        // The Debug property can only switch debug on: "true" or "1" (case-sensitive) enable it,
        // and any other value keeps whatever the passed AppInfo already had.
        if (mProperties != null) {
            String isDebug = mProperties.getProperty("Debug");
            if (isDebug != null) {
                if (isDebug.equals("true") || isDebug.equals("1")) {
                    mGameInfo.setDebug(true);
                }
            }
        }
    }

    public AppInfo getAppInfo() {
        return mGameInfo;
    }
    
    public boolean isDebug() {
        return mGameInfo.isDebug();
    }

    public String getGameName() {
    	String gameName = null;
    	// Returns null when no JSON info was set or it lacks the gameName key; the JSONException
    	// is printed, not thrown.
    	if (null != mGameJsonInfo) {
			try {
				gameName = mGameJsonInfo.getString(GAMENAME);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        return gameName;
    }

    public JSONObject getGameJsonInfo() {
        return mGameJsonInfo;
    }

    public void setGameJsonInfo(JSONObject gameJsonInfo) {
        mGameJsonInfo = gameJsonInfo;
    }

    private void loadExternalConfig() {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }
        // Path is the external storage root, then the SDK package name, then
        // config/properties.dat.
        String configPath = Environment.getExternalStorageDirectory() + "/"
                + InternalConstans.SDK_PACKAGE_NAME + "/config/properties.dat";
        File file = new File(configPath);
        if (file.exists()) {
            mProperties = util.loadConfig(configPath);
        }
    }

    public void notifyGameZone(String server) {
        // The zone is blanked before the request, so until a successful reply readers see an empty
        // zone rather than the previous server, and it stays empty if the lookup fails.
        mGameInfo.setGameZone("");
        String mapUrl = String.format(SERVER_MAP_URL, mGameInfo.getAppId(), server);
        Log.i(TAG, "enterGameServer:" + server + ", now begin to map server info:" + mapUrl);
        Listener<JSONObject> listener = new Listener<JSONObject>() {
            public void onSuccess(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    JSONObject data = response.getJSONObject("data");
                    // A missing data or serverId field throws JSONException and ends in the catch
                    // below, leaving the zone empty and sending no broadcast.
                    if (status == 200 && data != null) {
                        String duowanServer = data.getString("serverId");
                        mGameInfo.setGameZone(duowanServer);
                        // Broadcast only after the zone is stored, because the receiver reads it
                        // back through getAppInfo().getGameZone().
                        onServerChanged();
                    }
                    else {
                        Log.e(TAG, "Get server map response ok, but parse error, status = " + status);
                    }
                }
                catch (JSONException e) {
                    Log.e(TAG, "Get server map response error, JSONException" +e.getMessage());
                }
            }
            
            public void onError(NetroidError error) {
                Log.e(TAG, "Get server map response NetroidError:" + error.getMessage());
            }
        };
        // No request body is sent; the map parameters travel in the URL built above.
        JsonObjectRequest request = new JsonObjectRequest(mapUrl, null, listener);
        Netroid.addRequest(request);
    }

    public int getScreenOrientation() {
        return mGameInfo.getScreenOrientation();
    }

    public void setScreenOrientation(int screenOrientation) {
        mGameInfo.setScreenOrientation(screenOrientation);
    }

    private void onServerChanged() {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ServerChanged);
        util.getGlobalApplicationContext().sendBroadcast(intent);
    }

    /**
     * 
     * @return 游戏详情的URL，包含当前的渠道包信息
     */
    public String getGameDetailUrl() {
        // The channel query parameter is added only when the channel is non-empty; the game
        // parameter is always the app id.
        String channel = ShareFileTool.getChannel(util.getGlobalApplicationContext());

        UrlBuilder ub = new UrlBuilder("http://game-portal.example/client/gameDetail.do");
        
        ub.add("game", getAppInfo().getAppId());
        if (channel != null && channel.length() > 0) {
            ub.add("channel", channel);
        }
        return ub.Build();
    }

    public void setUserInfo(LoginInfo li) {
        mUserInfo = li;
    }

    public LoginInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * 设置是从哪个游戏中心开始跑的
     * 
     * @param rso
     */
    public void setRunSource(String rso) {
        mRunSource = rso;
    }

    /**
     * 获取从哪个游戏中心开始跑的
     * 
     * @return 默认为桌面
     */
    public String getRunSource() {
        return mRunSource;
    }
}
