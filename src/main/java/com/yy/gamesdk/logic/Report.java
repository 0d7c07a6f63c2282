/*
 * Sets up and drives a statistics agent and sends separate encrypted role reports. init configures
 * the agent (product, channel, heartbeat, run source, game code, immediate strategy) and registers
 * two receivers: login-response broadcasts refresh GameInfoManager's user info and the agent's
 * passport, and server-changed broadcasts from GameInfoManager.notifyGameZone push the new zone to
 * the agent. uninit unregisters both and flushes the agent. Role reports put parameters in a map,
 * turn it into a query string, encrypt it with Sdes.des3EncodeECB, base64-encode the result and
 * POST it with an app id through Netroid. The agent-backed methods need init to have run first.
 */
package com.yy.gamesdk.logic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.request.StringRequest;
import com.yy.gamesdk.LoginInfo;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.InternalConstans.Broadcast;
import com.yy.gamesdk.utils.Sdes;
import com.yy.gamesdk.utils.ShareFileTool;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;
import com.yy.sdk.YYAnalyseProxy;
import com.yy.sdk.common.UuidManager;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.interf.FlushCallback;
import com.yy.sdk.report.interf.IAnalyseAgent;
import com.yy.udbsdk.Base64Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Report {
    private static final String TAG = "Report";
    /**
     * Null until init; onEvent, setWebView, onPause, onResume and uninit all dereference it.
     */
    private static IAnalyseAgent sGasReport;

    // Action定义
    public static final String BEGIN = "/begin";
    public static final String SUCCESS = "/success";
    public static final String FAILD = "/faild";
    public static final String ERROR = "/error";
    public static final String CANCEL = "/cancel";

    private final static int HEART_BEAT_INTERVAL = 300; // 心跳包发送间隔
    
    // 广播接收者
    private static BroadcastReceiver mLoginResponseNotify;
    /**
     * Kept so uninit can unregister; null when not registered.
     */
    private static BroadcastReceiver mServerChangedNotify;

    public static final String DEFAULT_RUN_SOURCE_FROM = "FROM_PH_DESKLINK";
    private static final String DEFAULT_RUN_SOURCE_FROM_DESC = "桌面";

    /**
     * Channel read once in init and used to prefix the run source sent to the agent.
     */
    private static String gameChannel;

    /**
     * Pair each call with uninit: the receiver fields hold only the latest registration.
     */
    public static void init(String appId) {
        sGasReport = YYAnalyseProxy.getGasInstance(0,
                util.getGlobalApplicationContext());

        sGasReport.setProduct(RoleReportDef.PRODUCT_NAME); // 手游大厅的产品线名称
        sGasReport.setChannel("YY");
        sGasReport.setHeatbeatInterval(HEART_BEAT_INTERVAL);

        // Defaults apply unless a running activity's intent carries a non-empty run-source extra;
        // the first such activity wins and the description changes with it.
        String runSource = DEFAULT_RUN_SOURCE_FROM;
        String runSourceDesc = DEFAULT_RUN_SOURCE_FROM_DESC;
        Activity[] activities = util.GetAllRunningActivities();
        for (int i = 0; i < activities.length; i++) {
            Intent gameCenterIntent = activities[i].getIntent();
            String runSourceFromGameCenter = gameCenterIntent.getStringExtra(InternalConstans.YYRUNSOURCE);
            if (runSourceFromGameCenter != null && runSourceFromGameCenter.length() > 0) {
                runSource = runSourceFromGameCenter;
                runSourceDesc = "手游大厅";
                break;
            }
        }
        // GameInfoManager keeps the bare run source, while the agent gets the channel-prefixed
        // one: with channel "abc" and the default, the agent sees "abc/FROM_PH_DESKLINK" and
        // GameInfoManager keeps "FROM_PH_DESKLINK".
        GameInfoManager.getInstance().setRunSource(runSource);

        gameChannel = ShareFileTool.getChannel(util.getGlobalApplicationContext());
        if (gameChannel != null && gameChannel.length() > 0) {
            runSource = gameChannel + "/" + runSource;
            String channelDesc = ShareFileTool.getChannelDesc(util.getGlobalApplicationContext());
            runSourceDesc = channelDesc + "/" + runSourceDesc;
        }
        Log.i(TAG, "rso=" + runSource + ",rsodes=" + runSourceDesc);

        sGasReport.setExternalSource(runSource);
        sGasReport.setExternalSourceDesc(runSourceDesc);

        sGasReport.setGameCode(appId);

        // 当前策略为实时上报
        sGasReport.setDefaultStrategy(StrategyEnum.STRATEGY_OF_IMMEDITALY);

        // 捕获广播
        captureLoginResponse();
        captureServerChangedNotify();
    }

    private static void captureLoginResponse() {
        IntentFilter intentFilter = new IntentFilter(Broadcast.LoginResponse);
        mLoginResponseNotify = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (Broadcast.LoginResponse.equals(intent.getAction())) {
                    Log.i(TAG, "captureLoginResponse receiver called!");
                    // Without the bundle the broadcast is ignored; missing long fields read as 0
                    // from Bundle.getLong.
                    Bundle info = intent.getBundleExtra(InternalConstans.LOGIN_RESPONSE);
                    if (info != null) {
                        String sid = info.getString("sid");
                        String time = info.getString("time");
                        long yyuid = info.getLong("yyuid");
                        String account = info.getString("account");
                        long udbid = info.getLong("udbuid");
                        String username = info.getString("uname");
                        LoginInfo loginInfo = new LoginInfo();
                        loginInfo.setSid(sid);
                        loginInfo.setTime(time);
                        loginInfo.setYYUid(yyuid);
                        loginInfo.setUdbid(udbid);
                        loginInfo.setUsername(username);
                        loginInfo.setAccount(account);
                        GameInfoManager.getInstance().setUserInfo(loginInfo);
                        sGasReport.setPassport(username);
                    }
                }
            }
        };
        // The permission argument means only broadcasters holding that permission reach this
        // receiver; the null handler delivers on the main thread.
        util.getGlobalApplicationContext().registerReceiver(mLoginResponseNotify, intentFilter,
                util.getBroadcastPermission(), null);
    }

    private static void captureServerChangedNotify() {
        IntentFilter intentFilter = new IntentFilter(Broadcast.ServerChanged);
        mServerChangedNotify = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Broadcast.ServerChanged.equals(intent.getAction())) {
                    Log.i(TAG, "captureServerChangedNotify receiver called!");
                    // The zone is read from GameInfoManager, not from the intent, since
                    // onServerChanged sends no extras.
                    String server = GameInfoManager.getInstance().getAppInfo().getGameZone();
                    Log.i(TAG, "Server has changed to" + server);
                    sGasReport.setGameServiceZone(server);
                }
            }
        };
        util.getGlobalApplicationContext().registerReceiver(mServerChangedNotify, intentFilter,
                util.getBroadcastPermission(), null);
    }

    private static void unCaptureLoginResponse() {
        // The null check and reset make a second call do nothing instead of unregistering the same
        // receiver twice.
        if (mLoginResponseNotify != null) {
            util.getGlobalApplicationContext().unregisterReceiver(mLoginResponseNotify);
            mLoginResponseNotify = null;
        }
    }

    private static void unCaptureServerChangedNotify() {
        if (mServerChangedNotify != null) {
            util.getGlobalApplicationContext().unregisterReceiver(mServerChangedNotify);
            mServerChangedNotify = null;
        }
    }

    public static void uninit(FlushCallback callback) {
        // Both receivers are removed before the flush, so later broadcasts no longer update the
        // agent.
        unCaptureServerChangedNotify();
        unCaptureLoginResponse();

        sGasReport.flush(callback);
    }

    public static void onEvent(Context context, String event, String label, ExtraInfo... extra) {
        sGasReport.onEvent(context, event, label, extra);
    }

    public static void setWebView(WebView wv) {
        sGasReport.setWebView(util.getGlobalApplicationContext(), wv);
    }

    public static void onRoleCreatedReport(String gameId, String serverId, String uname, String roleName, String ref,
            String yyuid, String udbid, String sourceStr) {
        // Null ref becomes FROM_OTHER and null uname becomes "other"; other parameters pass
        // through as given.
        if (ref == null) {
            ref = RoleReportDef.FROM_OTHER;
        }

        if (uname == null) {
            uname = "other";
        }

        // String.valueOf turns a null role name into the text "null" before quoting; roleName Ann
        // gives {"game_event":"new_role", "role_level":"0","role_name":"Ann"}.
        String jsonData = "{\"game_event\":\"new_role\", \"role_level\":\"0\",\"role_name\":"
                + JSONObject.quote(String.valueOf(roleName)) + "}";

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(RoleReportDef.ACTION, RoleReportDef.ACTION_ROLE_CREATED);
        parameters.put(RoleReportDef.ATIME, util.getCurrentTimeSec());
        parameters.put(RoleReportDef.MID, UuidManager.fetchUUid(util.getGlobalApplicationContext()));
        parameters.put(RoleReportDef.PRODUCT, RoleReportDef.PRODUCT_NAME);
        parameters.put(RoleReportDef.PASSPORT, uname);
        parameters.put(RoleReportDef.GAMEID, gameId);
        parameters.put(RoleReportDef.SERVERID, serverId);
        parameters.put(RoleReportDef.REF, ref);
        parameters.put(RoleReportDef.YYUID, yyuid);
        parameters.put(RoleReportDef.UDBID, udbid);
        parameters.put(RoleReportDef.JSON_DATA, jsonData);
        parameters.put(RoleReportDef.RUN_SOURCE, sourceStr);

        doRoleReport(parameters);
    }

    public static void onRoleLevelChangedReport(String gameId, String serverId, String uname, String roleName,
            int level, String ref, String yyuid, String udbid, String sourceStr) {
        if (ref == null) {
            ref = RoleReportDef.FROM_OTHER;
        }

        if (uname == null) {
            uname = "other";
        }

        // The level is written as a quoted string: level 5 gives "role_level":"5".
        String jsonData = "{\"game_event\":\"level_change\"" + ",\"role_name\":"
                + JSONObject.quote(String.valueOf(roleName)) + ", \"role_level\":\""
                + level + "\"}";

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(RoleReportDef.ACTION, RoleReportDef.ACTION_ROLE_CREATED);
        parameters.put(RoleReportDef.ATIME, util.getCurrentTimeSec());
        parameters.put(RoleReportDef.MID, UuidManager.fetchUUid(util.getGlobalApplicationContext()));
        parameters.put(RoleReportDef.PRODUCT, RoleReportDef.PRODUCT_NAME);
        parameters.put(RoleReportDef.PASSPORT, uname);
        parameters.put(RoleReportDef.GAMEID, gameId);
        parameters.put(RoleReportDef.SERVERID, serverId);
        parameters.put(RoleReportDef.REF, ref);
        parameters.put(RoleReportDef.YYUID, yyuid);
        parameters.put(RoleReportDef.UDBID, udbid);
        parameters.put(RoleReportDef.JSON_DATA, jsonData);
        parameters.put(RoleReportDef.RUN_SOURCE, sourceStr);

        doRoleReport(parameters);
    }

    /**
     * Builds the query string, encrypts and base64-encodes it, then posts it; if encoding or
     * encryption throws, the report is dropped after printing the stack trace.
     */
    public static void doRoleReport(Map<String, String> parameters) {
        String param_part = UrlBuilder.makeUrl(parameters);

        try {
            // Key and parameters use getBytes() with the platform default charset; the URLEncoder
            // call only shapes the log line, while the request carries param_part as built here.
            param_part = Base64Util.encode(Sdes.des3EncodeECB(RoleReportDef.DESC_KEY.getBytes(), param_part.getBytes()));
            Log.i(
                    TAG,
                    "role report: " + RoleReportDef.REPORT_URL + "?" + RoleReportDef.YA_APPID + "="
                            + RoleReportDef.DESC_APPID + "&" + RoleReportDef.PARAMETER + "="
                            + URLEncoder.encode(param_part, "UTF-8"));
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }

        // The POST carries just two fields: the report app id and the encrypted parameter blob.
        Map<String, String> encryptedParams = new HashMap<String, String>();
        encryptedParams.put(RoleReportDef.YA_APPID, RoleReportDef.DESC_APPID);
        encryptedParams.put(RoleReportDef.PARAMETER, param_part);

        NetroidPostRequest request = new NetroidPostRequest(RoleReportDef.REPORT_URL, encryptedParams,
                new Listener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        // Only successful responses are logged here.
                        Log.i(TAG, "role report result: " + response);
                    }

                });

        Netroid.addRequest(request);
    }

    /**
     * POST request whose form fields are the map passed to the constructor, returned through
     * getParams.
     */
    public static class NetroidPostRequest extends StringRequest {
        private Map<String, String> mParams;

        public NetroidPostRequest(String url, Map<String, String> params, Listener<String> listener) {
            super(POST, url, listener);
            mParams = params;
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        }

    }

	/**
	 * Lifecycle calls forwarded to the agent; init must have run.
	 */
	public static void onPause(Context context) {
		sGasReport.onPause(context);
	}

	public static void onResume(Context context) {
		sGasReport.onResume(context);
	}

}
