/* Stand-in for the account service's client (sign-in), written for this SDK: keeps accounts,
   session keys and SMS codes in the app's SharedPreferences and answers on the main looper. */
package com.yy.udbsdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class UICalls {

    private static final String PREFS_NAME = "udb_standin";
    private static final String ACCOUNTS_RESOURCE = "/com/yy/udbsdk/accounts.properties";
    private static final String SMS_INBOX = "content://sms/inbox";
    private static final String SMS_SENDER = "1069000000";
    private static final long SMS_DELAY_MS = 1000;

    // SharedPreferences keys
    private static final String K_SEEDED = "seeded";
    private static final String K_NEXT_SEQ = "next_seq";
    private static final String K_LAST_REG = "last_reg";
    private static final String P_PASSWORD = "pwd.";
    private static final String P_SESSION_KEY = "key.";
    private static final String P_YYUID = "yyuid.";
    private static final String P_UDBUID = "udbuid.";
    private static final String P_CODE_REG = "code.reg.";
    private static final String P_CODE_PWD = "code.pwd.";

    // ids given to accounts in the order they are first seen
    private static final long YYUID_BASE = 50000000L;
    private static final long UDBUID_BASE = 3000000000L;

    // error codes
    private static final int ERR_REGISTERED = -4;
    private static final int ERR_UNKNOWN = -5;
    private static final int ERR_BAD_CODE = -6;
    private static final int ERR_SAME_PASSWORD = -7;
    private static final int ERR_NO_USER = -8;
    private static final int ERR_BAD_PASSWORD = -9;
    private static final int ERR_REFUSED = -10;
    private static final int ERR_BAD_MOBILE = -27;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String sAppid;
    private static boolean sTestMode;
    private static String sUIOrientation;
    private static String sLoggedInAccount;

    private UICalls() {
    }

    public static String getSdkVersion() {
        return "standin-1.0";
    }

    public static void setAppid(String appid) {
        sAppid = appid;
    }

    public static void setTestMode(boolean testMode) {
        sTestMode = testMode;
    }

    public static void setUIOrientation(String orientation) {
        sUIOrientation = orientation;
    }

    /**
     * Logs in by "username" + "userpwd", by "username" + "session_key" (byte[]),
     * or by "useLastRegUInfo" (the account last registered with doSmsReg).
     */
    public static void doLogin(Context context, UIListener listener, Bundle params) {
        SharedPreferences sp = store(context);
        String username = params.getBoolean("useLastRegUInfo", false)
                ? sp.getString(K_LAST_REG, null) : params.getString("username");
        if (params.containsKey("session_key")) {
            String current = sp.getString(P_SESSION_KEY + username, null);
            byte[] key = params.getByteArray("session_key");
            if (current == null || key == null || !current.equals(Base64Util.encode(key))) {
                fail(listener, "doLogin", ERR_REFUSED, "the session key is not the current one of " + username);
                return;
            }
        } else if (!isRegistered(sp, username)) {
            fail(listener, "doLogin", ERR_NO_USER, "no account is registered as " + username);
            return;
        } else if (!params.getBoolean("useLastRegUInfo", false)
                && !sp.getString(P_PASSWORD + username, "").equals(params.getString("userpwd"))) {
            fail(listener, "doLogin", ERR_BAD_PASSWORD, "the password does not match the account " + username);
            return;
        }
        loginSucceeded(sp, listener, "doLogin", username);
    }

    /** Logs in as account with a ticket handed over by another app; any non-empty ticket is taken. */
    public static void doYYTicketLogin(Context context, String account, byte[] ticket, UIListener listener) {
        if (ticket == null || ticket.length == 0 || account == null || account.length() == 0) {
            fail(listener, "doYYTicketLogin", ERR_REFUSED, "the ticket is empty or names no account");
            return;
        }
        loginSucceeded(store(context), listener, "doYYTicketLogin", account);
    }

    /** UTF-8 bytes of id + ":" + the logged-in account, or null before any login succeeded. */
    public static byte[] getTokens(String id) {
        if (sLoggedInAccount == null) {
            return null;
        }
        return (id + ":" + sLoggedInAccount).getBytes(StandardCharsets.UTF_8);
    }

    public static void sendSmsVerifyForReg(Context context, UIListener listener, Bundle params) {
        sendCode(context, listener, params, "sendSmsVerifyForReg", P_CODE_REG, false);
    }

    public static void sendSmsVerifyForPwd(Context context, UIListener listener, Bundle params) {
        sendCode(context, listener, params, "sendSmsVerifyForPwd", P_CODE_PWD, true);
    }

    public static void doSmsReg(Context context, UIListener listener, Bundle params) {
        SharedPreferences sp = store(context);
        String mobile = params.getString("mobile");
        if (checkCode(sp, listener, params, "doSmsReg", P_CODE_REG, false)) {
            sp.edit().putString(P_PASSWORD + mobile, params.getString("password"))
                    .remove(P_CODE_REG + mobile).putString(K_LAST_REG, mobile).apply();
            ensureIds(sp, mobile);
            done(listener, "doSmsReg");
        }
    }

    public static void doSmsModifyPwd(Context context, UIListener listener, Bundle params) {
        SharedPreferences sp = store(context);
        String mobile = params.getString("mobile");
        if (!checkCode(sp, listener, params, "doSmsModifyPwd", P_CODE_PWD, true)) {
            return;
        }
        if (params.getString("password").equals(sp.getString(P_PASSWORD + mobile, null))) {
            fail(listener, "doSmsModifyPwd", ERR_SAME_PASSWORD, "the new password is the same as the old one");
            return;
        }
        sp.edit().putString(P_PASSWORD + mobile, params.getString("password"))
                .remove(P_CODE_PWD + mobile).apply();
        done(listener, "doSmsModifyPwd");
    }

    // ---- private helpers ----

    /** The stand-in's preferences, seeded from accounts.properties on first use. */
    private static SharedPreferences store(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!sp.getBoolean(K_SEEDED, false)) {
            Properties accounts = new Properties();
            try (InputStream in = UICalls.class.getResourceAsStream(ACCOUNTS_RESOURCE)) {
                accounts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("no " + ACCOUNTS_RESOURCE, e);
            }
            List<String> mobiles = new ArrayList<String>(accounts.stringPropertyNames());
            Collections.sort(mobiles);
            SharedPreferences.Editor editor = sp.edit().putBoolean(K_SEEDED, true);
            for (String mobile : mobiles) {
                editor.putString(P_PASSWORD + mobile, accounts.getProperty(mobile));
            }
            editor.apply();
            for (String mobile : mobiles) {
                ensureIds(sp, mobile);
            }
        }
        return sp;
    }

    /** Gives the account its yyuid and udbuid the first time it is seen. */
    private static void ensureIds(SharedPreferences sp, String account) {
        if (sp.contains(P_YYUID + account)) {
            return;
        }
        long seq = sp.getLong(K_NEXT_SEQ, 1L);
        sp.edit().putLong(P_YYUID + account, YYUID_BASE + seq).putLong(P_UDBUID + account, UDBUID_BASE + seq)
                .putLong(K_NEXT_SEQ, seq + 1).apply();
    }

    private static boolean isRegistered(SharedPreferences sp, String mobile) {
        return mobile != null && sp.contains(P_PASSWORD + mobile);
    }

    /** Fails unless the number is valid, registered as needed, and the code is the one sent. */
    private static boolean checkMobile(SharedPreferences sp, UIListener listener, String mobile, String event,
            boolean registered) {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            fail(listener, event, ERR_BAD_MOBILE, "not an 11-digit mobile number starting with 1: " + mobile);
        } else if (registered && !isRegistered(sp, mobile)) {
            fail(listener, event, ERR_NO_USER, "no account is registered as " + mobile);
        } else if (!registered && isRegistered(sp, mobile)) {
            fail(listener, event, ERR_REGISTERED, "the number " + mobile + " is already registered");
        } else {
            return true;
        }
        return false;
    }

    private static boolean checkCode(SharedPreferences sp, UIListener listener, Bundle params, String event,
            String codePrefix, boolean registered) {
        String mobile = params.getString("mobile");
        if (!checkMobile(sp, listener, mobile, event, registered)) {
            return false;
        }
        String sent = sp.getString(codePrefix + mobile, null);
        if (sent == null || !sent.equals(params.getString("verifyCode"))) {
            fail(listener, event, ERR_BAD_CODE, "the code does not match the one sent to " + mobile);
            return false;
        }
        String password = params.getString("password");
        if (password == null || password.length() == 0) {
            fail(listener, event, ERR_UNKNOWN, "no password was given");
            return false;
        }
        return true;
    }

    private static void loginSucceeded(SharedPreferences sp, UIListener listener, String event, String account) {
        ensureIds(sp, account);
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        sp.edit().putString(P_SESSION_KEY + account, Base64Util.encode(key)).apply();
        sLoggedInAccount = account;

        Bundle result = new Bundle();
        result.putString("event", event);
        result.putString("uname", account);
        result.putByteArray("session_key", key);
        result.putLong("yyuid", sp.getLong(P_YYUID + account, 0L));
        result.putLong("udbuid", sp.getLong(P_UDBUID + account, 0L));
        post(listener, result, null);
    }

    /** Keeps a new 6-digit code for the number and delivers the text into the SMS inbox. */
    private static void sendCode(Context context, UIListener listener, Bundle params, String event,
            String codePrefix, boolean registered) {
        SharedPreferences sp = store(context);
        String mobile = params.getString("mobile");
        if (!checkMobile(sp, listener, mobile, event, registered)) {
            return;
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        sp.edit().putString(codePrefix + mobile, code).apply();

        final ContentValues values = new ContentValues();
        values.put("address", SMS_SENDER);
        values.put("body", params.getString("smsText").replace("{{code}}", code));
        values.put("date", System.currentTimeMillis());
        final Context app = context.getApplicationContext();
        // the SMS arrives a moment after the answer, as it would over the network
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                app.getContentResolver().insert(Uri.parse(SMS_INBOX), values);
            }
        }, SMS_DELAY_MS);
        done(listener, event);
    }

    private static void done(UIListener listener, String event) {
        Bundle result = new Bundle();
        result.putString("event", event);
        post(listener, result, null);
    }

    private static void fail(UIListener listener, String event, int code, String detail) {
        UIError error = new UIError();
        error.errorCode = code;
        error.errorMessage = detail;
        error.errorDetail = detail;
        error.event = event;
        error.step = 1;
        post(listener, null, error);
    }

    private static void post(final UIListener listener, final Bundle result, final UIError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onDone(result);
                }
            }
        });
    }
}
