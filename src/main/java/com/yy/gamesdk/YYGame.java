/*
 * Gives the game a single SDK entry point. init sets up app info, networking, the udb module and
 * reporting, then requests the game detail JSON; depending on the reply and on whether an update
 * is wanted, it may run the update check before finishing setup. Finishing setup counts runs,
 * initializes payment, sets mInit and answers the game. login and pay need mInit; each starts its
 * flow and registers a one-shot broadcast receiver that turns the response broadcast into the
 * game's callback. Role reports read app and user info back from GameInfoManager, and exitSDK
 * answers only after reporting has flushed.
 */
package com.yy.gamesdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.gamesdk.act.YYGLogin;
import com.yy.gamesdk.callbacks.YYGameSDKCallback;
import com.yy.gamesdk.callbacks.YYGameSDKCallbackNullException;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.payment.Pay;
import com.yy.gamesdk.payment.PayInfo;
import com.yy.gamesdk.payment.PayManager;
import com.yy.gamesdk.update.UpdateErrorCode;
import com.yy.gamesdk.update.UpdateHelp;
import com.yy.gamesdk.update.UpdateListener;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.InternalConstans.Broadcast;
import com.yy.gamesdk.utils.util;
import com.yy.sdk.report.interf.FlushCallback;

import org.json.JSONObject;

public class YYGame {

	private static final String TAG = "YYGameExt";
	
	private static final String RUN_TIME = "RunTime";
	
	/**
	 * Created lazily inside the synchronized getInstance, so every caller shares this one instance
	 * and its mInit flag.
	 */
	private static YYGame sInstance = null;
	
	/**
	 * Becomes true only at the end of initExternalSdk; until then login and pay answer 10002
	 * without doing anything.
	 */
	private boolean mInit = false;
	
	public static synchronized YYGame getInstance(){
		if (sInstance == null) {
			sInstance = new YYGame();
		}
		return sInstance;
	}
	
	/**
	 * The callback gets 0 when setup finishes, or 10003 when the detail request succeeds with a
	 * null body. A network error still finishes setup, so missing game details do not make init
	 * fail. The null check runs first, so nothing is set up when it throws.
	 */
	public void init(final Activity activity, final AppInfo info, final YYGameSDKCallback<String> callback) throws YYGameSDKCallbackNullException {
        if(callback == null){
            throw new YYGameSDKCallbackNullException();
        }
        // Runs before the request below is queued, because it calls Netroid.init, which must
        // precede Netroid.addRequest.
        initBaseSdk(activity, info);
        String gameDetailUrl = GameInfoManager.getInstance().getGameDetailUrl();
        Listener<JSONObject> lsn = new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject gameJsonInfo) {
                if (gameJsonInfo != null) {
                    GameInfoManager.getInstance().setGameJsonInfo(gameJsonInfo);
                    // With an update wanted, setup waits for onUpdateComplete and then continues
                    // whatever error code that reports.
                    if (info.isNeedUpdate()) {                  
                        UpdateHelp updater = new UpdateHelp(activity, info.getAppId(), new UpdateListener() {
                            
                            @Override
                            public void onUpdateComplete(UpdateErrorCode error, String errorDesc) {
                                initExternalSdk(activity, info, callback);
                            }
                        });
                        updater.update();
                    }else {
                        initExternalSdk(activity, info, callback);
                    }
                } else {
                    callback.callback(10003, "no game detail info");
                }
            }
            
            @Override
            public void onError(NetroidError error) {
                // On a request error, game details are not stored and the update check is skipped,
                // but setup still completes and reports 0.
                initExternalSdk(activity, info, callback);
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(gameDetailUrl, null, lsn);
        Netroid.addRequest(request);
    }
    
    private void initBaseSdk(final Activity activity, final AppInfo info){
        GameInfoManager.getInstance().init(info);
        Netroid.init();
        // 将gameid设置到udb模块
        UdbManager.getInstance().setGameId(info.getAppId());
        // 初始化上报模块
        Report.init(info.getAppId());
    }
    
    private void initExternalSdk(final Activity activity, final AppInfo info, final YYGameSDKCallback<String> callback){
        boolean isFirstInstall = false;
        // 统计安装后用户第一次运行次数
        SharedPreferences prefs = util.getSharedPreferences();
        // RUN_TIME counts launches, and a stored 0 (or no key yet) marks the first run after
        // install. For example, the first launch reads 0, reports "install" and stores 1; the next
        // launch reads 1 and stores 2.
        int runTime = prefs.getInt(RUN_TIME, 0);
        if (runTime == 0) {
            isFirstInstall = true;
            prefs.edit().putInt(RUN_TIME, runTime + 1).commit();
        }
        // 统计用户运行次数
        prefs.edit().putInt(RUN_TIME, runTime + 1).commit();
        
        if (isFirstInstall) {
            Report.onEvent(util.getGlobalApplicationContext(), "install", "安装后第一次运行事件");
        }
        
        // 支付业务的初始化
        PayManager.getInstance().init(activity);
        mInit = true;
        callback.callback(0, "");
    }
    
	/**
	 * The broadcast permission passed here means only senders holding that permission can reach
	 * the receiver.
	 */
	private void addPayObserver(BroadcastReceiver receiver){
		IntentFilter intentFilter = new IntentFilter(Broadcast.PayResponse);
		util.getGlobalApplicationContext().registerReceiver(receiver, intentFilter,
				util.getBroadcastPermission(), null);
	}
	

	/**
	 * Takes the same instance that was registered; the pay and login receivers pass themselves
	 * from onReceive, so each one handles one response and is then gone.
	 */
	private void removePayObserver(BroadcastReceiver receiver){
		util.getGlobalApplicationContext().unregisterReceiver(receiver);
	}
		
	private void addLoginObserver(BroadcastReceiver receiver){
		IntentFilter intentFilter = new IntentFilter(Broadcast.LoginResponse);
		util.getGlobalApplicationContext().registerReceiver(receiver, intentFilter,
				util.getBroadcastPermission(), null);
	}
	
	private void removeLoginObserver(BroadcastReceiver receiver){
		util.getGlobalApplicationContext().unregisterReceiver(receiver);
	}
	
	/**
	 * Answers 20001 only after Report.uninit signals that the flush has ended. The Handler is
	 * bound to the calling thread's Looper, so the call must come from a thread that has one, such
	 * as the main thread, and the callback runs back on that thread.
	 */
	public void exitSDK(final Activity activity, final YYGameSDKCallback<String> callback) throws YYGameSDKCallbackNullException {
		if(callback == null){
			throw new YYGameSDKCallbackNullException();
		}
		
		Log.i(TAG, "game request to exit sdk");
		
		final Handler handler = new Handler();
        Report.uninit(new FlushCallback() {
            
            @Override
            public void onFlushEnd() {
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        callback.callback(20001, "");
                    }
                });
            }
        });
		
	}
	
	/**
	 * Static, and changed only by enterGameServer. It remembers the last server passed on, so
	 * entering the same server again does not notify GameInfoManager a second time.
	 */
	private static String lastServer = "";
	
	public void enterGameServer(String gameServer, String roleId, String roleName){
		// A null or empty server name is ignored and leaves lastServer unchanged.
		if(gameServer == null || gameServer.length() == 0) { 
            return;
        }
		
		if(lastServer.equals(gameServer)) {
		    return;
		}
		 
		lastServer = gameServer;
		
		Log.i(TAG, "enterGameServer: gamesever(" + gameServer + "), roleId(" + roleId + "), roleName(" + roleName + ")");
		
		GameInfoManager.getInstance().notifyGameZone(gameServer);
	}

	/**
	 * Answers 10002 before init finishes. Otherwise it answers 0 with a LoginInfo when the
	 * broadcast carries a LOGIN_RESPONSE bundle, or 10004 when it does not. YYGLogin adds that
	 * bundle only after a successful login, so closing the screen without logging in gives 10004.
	 */
	public void login(final Activity activity, final YYGameSDKCallback<LoginInfo> callback) throws YYGameSDKCallbackNullException {
		if(callback == null){
			throw new YYGameSDKCallbackNullException();
		}
		//未初始化完成，不能登录
		if(!mInit){
			callback.callback(10002, null);
			return;
		}
		
		openLoginDlg();
		
		addLoginObserver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				removeLoginObserver(this);
				Bundle bundle = intent.getBundleExtra(InternalConstans.LOGIN_RESPONSE);
				if(bundle != null){
					String sid = bundle.getString("sid");
					//时间，为了区分多次会话
					String time = bundle.getString("time");
					//yyuid
					long yyuid = bundle.getLong("yyuid");
					
					String account = bundle.getString("account");
					
					//udbuid
					long udbid = bundle.getLong("udbuid");
					//名字
					String username = bundle.getString("uname");
					
					LoginInfo loginInfo = new LoginInfo();
					loginInfo.setSid(sid);
					loginInfo.setTime(time);
					loginInfo.setYYUid(yyuid);
					loginInfo.setUdbid(udbid);
					loginInfo.setUsername(username);
					loginInfo.setAccount(account);
					
					callback.callback(0, loginInfo);
				}else {
					callback.callback(10004, null);
				}
			}
		});
		
	}
	// 打开 登录 对话框
	private void openLoginDlg() {
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context, not from an Activity.
		Intent in = new Intent(util.getGlobalApplicationContext(), YYGLogin.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		util.getGlobalApplicationContext().startActivity(in);
	}
	
	// 支付
	public void pay(final Activity activity, final PayInfo info, final YYGameSDKCallback<String> callback) throws YYGameSDKCallbackNullException {
		if(callback == null){
			throw new YYGameSDKCallbackNullException();
		}
		//未初始化完成，不能支付
		if(!mInit){
			callback.callback(10002, "please call function init");
			return;
		}
		
		// The debug flag follows GameInfoManager, and the result arrives later through the
		// PayResponse broadcast.
		Pay pay = new Pay();
		pay.SetDebug(GameInfoManager.getInstance().isDebug());
		pay.pay(info);
		
		addPayObserver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				removePayObserver(this);
				// The ERROR_CODE extra defaults to 0, which is taken as success; any non-zero code
				// is passed to the game as 10006.
				int errCode = intent.getIntExtra(InternalConstans.ERROR_CODE, 0);
				if (errCode == 0){
					callback.callback(0, "");
				}else {
					callback.callback(10006, "");
				}
			}
		});
	}
	
	/**
	 * 创建角色时上报，游戏在创建角色成功时调用此接口
	 * @param roleName
	 */
	public void OnCreateNewRole(String roleName) {
	    Log.i(TAG, "OnCreateNewRole:" + roleName);
	    AppInfo ai = GameInfoManager.getInstance().getAppInfo();
	    LoginInfo li = GameInfoManager.getInstance().getUserInfo();
	    // Concatenating with "" turns the long into decimal text, e.g. 12345 becomes "12345".
	    String yyuid = "" + li.getYYUid();
	    Report.onRoleCreatedReport(ai.getAppId(), ai.getGameZone(), li.getUsername(), roleName, "", yyuid, li.getAccount(), GameInfoManager.getInstance().getRunSource());
	}

	/**
	 * 用户升级时上报
	 * @param roleName
	 * @param level
	 */
	public void OnRoleLevelChanged(String roleName, int level){
	    Log.i(TAG, "OnRoleLevelChanged:" + roleName + "," + level);
	    AppInfo ai = GameInfoManager.getInstance().getAppInfo();
        LoginInfo li = GameInfoManager.getInstance().getUserInfo();
        String yyuid = "" + li.getYYUid();
        // Sends the same fields as OnCreateNewRole, plus the new level.
        Report.onRoleLevelChangedReport(ai.getAppId(), ai.getGameZone(), li.getUsername(), roleName, level, "", yyuid, li.getAccount(), GameInfoManager.getInstance().getRunSource());
	}

}
