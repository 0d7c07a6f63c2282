/*
 * Wraps the account SDK's login, SMS registration and password-change calls behind one shared
 * instance. Each public call builds a Bundle of options and hands it to UICalls with a
 * ProxyListener, which tags the result with a ResponseType. A login result takes a second step:
 * getSid sends the stored login token and mGameId to the server, merges the returned session
 * fields into the login bundle, and only then reports to the caller. Errors from either step reach
 * the caller's UdbListener as a nonzero code with a Bundle of ERR_* fields. getSid reads mGameId
 * when the request is built, so the game id set before a login is the one sent.
 */
package com.yy.gamesdk.logic;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.Singleton;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.udbsdk.Base64Util;
import com.yy.udbsdk.UICalls;
import com.yy.udbsdk.UIError;
import com.yy.udbsdk.UIListener;

import java.util.HashMap;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UDB帐号处理类
 *
 */
public class UdbManager {

    private static final String TAG = "UdbManager";
    private static final String HOST = "https://sdkhost.example/";
    private static final String GET_SID_URL = HOST + "sdk/getsid.do";
    private static final String GET_GUEST_SID_URL_STRING = HOST + "sdk/guest/getsid.do";
    private static final String BIND_GUEST_URL = HOST + "sdk/guest/bindUdbCallback.do";

    private static final String TOKEN = "token";
    private static final String GAME = "game";
    // for udb private setting.
    private static final String APPID = "YOUR_APP_ID";
    private static final String RESPONSE_TYPE = "responseType";
    // for token
    private static final String TOKEN_ID = "mgame_login";
    /**
     * Token id for getPayToken, alongside TOKEN_ID, which getToken and the sid request use.
     */
    private static final String PAY_TOKEN_ID = "mgame_pay";

    private static final String LAST_GUEST_SID = "last_guest_sid";
    
    /**
     * SMS bodies passed to UICalls as smsText with the {{code}} placeholder kept as written; the
     * send methods append the game name in parentheses when one is known.
     */
    private static final String PWD_CHG_SMS_TEMPLATE = "验证码：{{code}}，你正在修改YY语音密码，验证码有效期10分钟。";
    private static final String PWD_REG_SMS_TEMPLATE = "验证码：{{code}}，你正在注册YY语音账号，验证码有效期10分钟。";
    /**
     * Each pattern captures the 3 to 8 digit code as group 1, which getPwdChangeCode and
     * getPwdRegCode read; the leading .* lets other text come before the code.
     */
    private final String mPwdChangePattern = ".*验证码：(\\d{3,8})，你正在修改YY语音密码";
    private final String mPwdRegPattern = ".*验证码：(\\d{3,8})，你正在注册YY语音账号";

    /**
     * Response field names copied from the sid reply into the result bundle, gathered in SIDS.
     */
    private static final String SID = "sid";
    private static final String ACCOUNT = "account";
    private static final String TIME = "time";
    private static final String SUBMITTIME = "submitTime";
    private static final String YYUID = "yyuid";
    private static final String REG = "reg";
    private static final String SOURCE = "source";
    private static final String SDK = "sdk";
    private static final String URL = "url";
    private static final String USERNAME = "username";
    private static final String YYID = "yyid";
    private static final String ID1 = "id1";
    private static final String ID2 = "id2";
    private static final String ID3 = "id3";
    private static final String STAT = "stat";
    private static final String SIG = "sig";

    /**
     * Bundle keys under which error details reach UdbListener.onResult, for both account-SDK
     * errors and sid request failures.
     */
    public static final String ERR_DETAIL = "errDetail";
    public static final String ERR_MSG = "errMsg";
    public static final String ERR_CODE = "errCode";
    public static final String ERR_EVENT = "event";
    public static final String ERR_STEP = "step";

    /**
     * The ordinal of the matching constant is stored under responseType in success bundles, so
     * reordering these constants changes the values callers read.
     */
    public static enum ResponseType {
        UnKnowed, Login, SendSmsForReg, SendSmdForChgPwd, DoSmsForReg, DoSmsForChgPwd,
    }

    /**
     * Callback for every public request: onResult gets 0 on success, or an error code with an
     * ERR_* bundle.
     */
    public static abstract class UdbListener {
        public abstract void onResult(int errCode, Bundle result);
        public abstract void onCancel();
    }

    /**
     * Local error codes for the sid step, positive unlike the negative account-SDK codes in
     * errorMaps.
     */
    private static int ERROR_GET_SID = 10000;
    private static int ERROR_FAILED_PARSE_JSON = 10001;
    
    private String mGameId;
    public String getGameId(){return mGameId;}
    public void setGameId(String gameid){mGameId = gameid;};
    
    /**
     * getInstance returns the instance held here, whose create builds the manager through the
     * private constructor.
     */
    private static final Singleton<UdbManager> gDefault = new Singleton<UdbManager>() {
        @Override
        protected UdbManager create() {
            return new UdbManager();
        }
    };

    public static UdbManager getInstance() {
        return gDefault.get();
    }

    public String getPwdChangePattern(){
    	return mPwdChangePattern;
    }
    
    public String getPwdRegPattern(){
    	return mPwdRegPattern;
    }
    /**
     * Returns group 1 of a matcher built from getPwdChangePattern, or null for a null matcher or
     * one without groups; the matcher must already have matched, since group(1) needs a completed
     * match.
     */
    public String getPwdChangeCode(Matcher m) {
        String code = null;
        if (m != null && m.groupCount() > 0) {
             code = m.group(1);
        }
        return code;
    }
    /**
     * Same extraction for a matcher built from getPwdRegPattern.
     */
    public String getPwdRegCode(Matcher m){
        String code = null;
        if (m != null && m.groupCount() > 0) {
             code = m.group(1);
        }
        return code;
    }

    /**
     * Adapts UICalls callbacks to the caller's UdbListener and inserts the sid request after login
     * events.
     */
    private class ProxyListener implements UIListener {

        private UdbListener mListener;

        public ProxyListener(UdbListener listener) {
            mListener = listener;
        }

        @Override
        public void onDone(Bundle bundle) {
            // A null bundle produces no callback at all.
            if (bundle != null) {
                String event = bundle.getString("event");
                ResponseType type = eventToType(event);
                // Example: event doLogin maps to Login, so responseType is stored as that
                // constant's ordinal, 1.
                bundle.putInt(RESPONSE_TYPE, type.ordinal());

                if (type == ResponseType.Login) {
                    onLogin(bundle);
                } else {
                    mListener.onResult(0, bundle);
                }
            }

        }

        @Override
        public void onError(UIError e) {
            // Copies each UIError field into the bundle; ERR_DETAIL prefers the local message from
            // errorMaps over the SDK's own detail.
            Bundle bund = new Bundle();
            bund.putString(ERR_MSG, e.errorMessage);
            bund.putString(ERR_DETAIL, getErrorDesc(e));
            bund.putInt(ERR_CODE, e.errorCode);
            bund.putString(ERR_EVENT, e.event);
            bund.putInt(ERR_STEP, e.step);

            mListener.onResult(e.errorCode, bund);
        }

        @Override
        public void onCancel() {
            mListener.onCancel();
        }

        /**
         * Null or unrecognised events map to UnKnowed, and onDone still passes them to the caller
         * with code 0.
         */
        private ResponseType eventToType(String event) {
            if (event == null) {
                return ResponseType.UnKnowed;
            }

            if (event.equals("doSmsReg")) {
                return ResponseType.DoSmsForReg;
            } else if (event.equals("sendSmsVerifyForReg")) {
                return ResponseType.SendSmsForReg;
            } else if (event.equals("doLogin")
                    || event.equals("doYYTicketLogin")) {
                return ResponseType.Login;
            } else if (event.equals("sendSmsVerifyForPwd")) {
                return ResponseType.SendSmdForChgPwd;
            } else if (event.equals("doSmsModifyPwd")) {
                return ResponseType.DoSmsForChgPwd;
            } else {
                return ResponseType.UnKnowed;
            }
        }

        /**
         * Holds the login bundle until getSid answers, then adds the sid fields or error fields to
         * it, so the caller gets account and session data in one callback carrying getSid's code.
         */
        private void onLogin(final Bundle result) {

        	getSid(new UdbListener() {

				@Override
				public void onResult(int retCode, Bundle bundle) {
					result.putAll(bundle);
					mListener.onResult(retCode, result);
				}

				// getSid's request listener never forwards a cancel, so nothing reaches here from
				// it.
				@Override
				public void onCancel() {
		        	// do nothing
		        }
			});

        }
    }

    /**
     * Configures UICalls once: the app id, test mode off, and a UI orientation matched to the
     * game's setting; any other orientation value leaves the UI orientation unset here.
     */
    private UdbManager() {
        Log.i(TAG, "UDB SDK's Version is " + UICalls.getSdkVersion() + "; appid="
                + APPID);

        UICalls.setAppid(APPID);
        setTestMode(false);
        

        int orientation = GameInfoManager.getInstance().getScreenOrientation();
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR){
			UICalls.setUIOrientation("auto");
		}else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			UICalls.setUIOrientation("landscape");
		}else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			UICalls.setUIOrientation("portrait");
		}
    }

    public void setTestMode(boolean testing) {
        UICalls.setTestMode(testing);
    }

    /**
     * Fields copied from the sid response when present; missing ones are skipped rather than
     * treated as failures.
     */
    private static final String[] SIDS   = {SID, ACCOUNT, TIME, SUBMITTIME, YYUID, REG, SOURCE, SDK, URL,
                                            USERNAME, YYID, ID1, ID2, ID3, STAT, SIG};
    private void getSid(final UdbListener udbListener) {

        Listener<JSONObject> listener = new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i(TAG, "get sid:" + response.toString());
                Bundle bundle = new Bundle();

                int code = 0;
                try {
                	// getString converts non-string values to text, so a numeric field is stored
                	// as a string.
                	for(int i = 0; i < SIDS.length; ++i) {
                		String key = SIDS[i];
                		if (response.has(key)) {
                    		bundle.putString(key, response.getString(key));
                		}
                	}

                    String sid = bundle.getString(SID);
                    String time = bundle.getString(TIME);
                    String account = bundle.getString(ACCOUNT);
                    // sid, time and account are required; if any is missing or empty, the bundle
                    // still goes back, but with ERROR_FAILED_PARSE_JSON and no ERR_* fields.
                    if(sid == null || sid.length()==0 || time == null
                            || time.length() == 0 || account == null || account.length() == 0 ){
                        code = ERROR_FAILED_PARSE_JSON;
                    }

                } catch (JSONException e) {
                    // JSON failures and network failures both attach ERR_DETAIL, ERR_MSG and
                    // ERR_CODE, so callers read them the same way as account-SDK errors.
                    bundle.putString(ERR_DETAIL, "获取SID失败");
                    bundle.putString(ERR_MSG, e.getMessage());
                    bundle.putInt(ERR_CODE, ERROR_FAILED_PARSE_JSON);
                    code = ERROR_FAILED_PARSE_JSON;
                    e.printStackTrace();
                }

                udbListener.onResult(code, bundle);
            }

            @Override
            public void onError(NetroidError e) {
                Bundle bundle = new Bundle();
                bundle.putString(ERR_DETAIL, "获取SID失败");
                bundle.putString(ERR_MSG, e.getMessage());
                // statusCode is added only when a response came back; a failure with no response
                // has none.
                if (e.networkResponse != null) {
                    bundle.putInt("statusCode", e.networkResponse.statusCode);
                }
                bundle.putInt(ERR_CODE, ERROR_GET_SID);

                udbListener.onResult(ERROR_GET_SID, bundle);
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        };

        // The request carries the current login token and game id as query parameters; the token
        // is empty when UICalls holds none.
        UrlBuilder ub = new UrlBuilder(GET_SID_URL);
        ub.add(TOKEN, getToken());
        ub.add(GAME, mGameId);
        String url = ub.Build();

        JsonObjectRequest request = new JsonObjectRequest(url, null, listener);
        Netroid.addRequest(request);
    }

    public void login(Context context, String account, String password, UdbListener listener) {
        ProxyListener psl = new ProxyListener(listener);

        Bundle bundle = new Bundle();
        // Credentials go in under username and userpwd; the result comes back through the proxy,
        // which then fetches the sid.
        bundle.putBoolean("noUIMode", true);
        bundle.putString("username", account);
        bundle.putString("userpwd", password);
        UICalls.doLogin(context, psl, bundle);
    }

    public void loginWithSessionKey(Context context, String aid,
            String session_key, UdbListener listener) {
        ProxyListener psl = new ProxyListener(listener);

        Bundle bundle = new Bundle();
        bundle.putBoolean("noUIMode", true);
        // The session key arrives as Base64 text and is decoded to bytes before being stored.
        bundle.putByteArray("session_key", Base64Util.decode(session_key));
        bundle.putString("username", aid);

        UICalls.doLogin(context, psl, bundle);
    }

    public void loginWithLastReg(Context context, UdbListener listener) {
        ProxyListener psl = new ProxyListener(listener);
        Bundle bundle = new Bundle();
        // No credentials are passed, only the useLastRegUInfo and noUIMode flags.
        bundle.putBoolean("useLastRegUInfo", true);
        bundle.putBoolean("noUIMode", true);
        UICalls.doLogin(context, psl, bundle);
    }

    public void loginWithTicket(Context context, String account, String ticket, UdbListener listener) {
        ProxyListener psl = new ProxyListener(listener);
        // Both ticket overloads end in the same call, whose doYYTicketLogin event counts as a
        // login; this one first decodes the Base64 ticket text.
        byte[] t = Base64Util.decode(ticket);
        UICalls.doYYTicketLogin(context, account, t, psl);
    }

    public void loginWithTicket(Context context, String account, byte[] ticket, UdbListener listener){
        ProxyListener psl = new ProxyListener(listener);
        UICalls.doYYTicketLogin(context, account, ticket, psl);
    }

    
    /**
     * Returns an empty string, not null, when no pay token is stored; the bytes are decoded with
     * the platform default charset.
     */
    public String getPayToken() {
        byte[] token = UICalls.getTokens(PAY_TOKEN_ID);
        if (token == null) {
            return "";
        }
        return new String(token);
    }

    /**
     * Same conversion for the login token that getSid sends.
     */
    public String getToken() {
        byte[] token = UICalls.getTokens(TOKEN_ID);
        if (token == null) {
            return "";
        }
        return new String(token);
    }

    public void sendSmsForReg(Context context, String aid, UdbListener listener) {
        Bundle b = new Bundle();
        ProxyListener psl = new ProxyListener(listener);
        b.putString("mobile", aid);
        // Example: with game name G, the text becomes the template followed by (G); with no name,
        // the template is sent unchanged.
        String smsText = PWD_REG_SMS_TEMPLATE;
        String gameName = GameInfoManager.getInstance().getGameName();
        if (gameName != null) {
            smsText += "(" + gameName + ")";
        }

        b.putString("smsText", smsText);
        UICalls.sendSmsVerifyForReg(context, psl, b);
    }

    public void doSmsForReg(Context context, String account, String code, String pwd,
            UdbListener listener) {
        Bundle b = new Bundle();
        ProxyListener psl = new ProxyListener(listener);
        b.putString("mobile", account);
        b.putString("verifyCode", code);
        b.putString("password", pwd);
        UICalls.doSmsReg(context, psl, b);
    }

    public void sendSmsForChgPwd(Context context, String account, UdbListener listener) {
        Bundle b = new Bundle();
        ProxyListener psl = new ProxyListener(listener);
        b.putString("mobile", account);
        String smsText = PWD_CHG_SMS_TEMPLATE;
        String gameName = GameInfoManager.getInstance().getGameName();
        if (gameName != null) {
            smsText += "(" + gameName + ")";
        }

        b.putString("smsText", smsText);
        UICalls.sendSmsVerifyForPwd(context, psl, b);
    }

    public void doSmsForChgPwd(Context context, String account, String code, String pwd,
            UdbListener listener) {
        Bundle b = new Bundle();
        ProxyListener psl = new ProxyListener(listener);
        b.putString("mobile", account);
        b.putString("verifyCode", code);
        b.putString("password", pwd);
        UICalls.doSmsModifyPwd(context, psl, b);

    }

    /**
     * Prefers the local message for the error code; codes absent from errorMaps, or mapped to an
     * empty string, fall back to the SDK's errorDetail.
     */
    public static String getErrorDesc(UIError e) {

        String errMsg = errorMaps.get(e.errorCode);
        if (errMsg != null && errMsg.length() > 0) {
            return errMsg;
        }

        return e.errorDetail;
    }

    /**
     * Local messages keyed by account-SDK error code, used by getErrorDesc; -2 and -1010 share the
     * same text.
     */
    private static HashMap<Integer, String> errorMaps = new HashMap<Integer, String>() {

        private static final long serialVersionUID = 1L;

        {
            // network error
            put(-2, "连接服务器失败");
            put(-1010, "连接服务器失败");
            // udb error
            put(-4, "该手机号码已经注册过");
            put(-6, "验证码不正确");
            put(-7, "新密码跟旧密码相同");
            put(-8, "该用户不存在");
            put(-5, "未知错误");
            put(-27, "无效手机号码");
            put(-9, "密码错误");
            put(-10, "登录拒绝");
            put(-13, "还没有登录");
        }
    };
    
}
