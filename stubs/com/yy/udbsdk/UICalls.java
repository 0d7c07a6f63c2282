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
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class UICalls {

    private static final String TAG = "UdbStandIn";
    private static final String SDK_VERSION = "standin-1.0";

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

    private static final int SESSION_KEY_BYTES = 16;

    // error codes
    private static final int ERR_REGISTERED = -4;
    private static final int ERR_UNKNOWN = -5;
    private static final int ERR_BAD_CODE = -6;
    private static final int ERR_SAME_PASSWORD = -7;
    private static final int ERR_NO_USER = -8;
    private static final int ERR_BAD_PASSWORD = -9;
    private static final int ERR_REFUSED = -10;
    private static final int ERR_BAD_MOBILE = -27;

    // event names
    private static final String EV_LOGIN = "doLogin";
    private static final String EV_TICKET_LOGIN = "doYYTicketLogin";
    private static final String EV_SEND_REG = "sendSmsVerifyForReg";
    private static final String EV_REG = "doSmsReg";
    private static final String EV_SEND_PWD = "sendSmsVerifyForPwd";
    private static final String EV_MODIFY_PWD = "doSmsModifyPwd";

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String sAppid;
    private static boolean sTestMode;
    private static String sUIOrientation;
    private static String sLoggedInAccount;

    private UICalls() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static void setAppid(String appid) {
        synchronized (LOCK) {
            sAppid = appid;
        }
    }

    public static void setTestMode(boolean testMode) {
        synchronized (LOCK) {
            sTestMode = testMode;
        }
    }

    public static void setUIOrientation(String orientation) {
        synchronized (LOCK) {
            sUIOrientation = orientation;
        }
    }

    /**
     * Logs in by "username" + "userpwd", by "username" + "session_key" (byte[]),
     * or by "useLastRegUInfo" (the account last registered with doSmsReg).
     */
    public static void doLogin(Context context, UIListener listener, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        synchronized (LOCK) {
            SharedPreferences sp = store(context);

            if (params.getBoolean("useLastRegUInfo", false)) {
                String last = sp.getString(K_LAST_REG, null);
                if (last == null) {
                    fail(listener, EV_LOGIN, ERR_NO_USER, "user not found",
                            "no account has been registered by SMS yet");
                    return;
                }
                loginSucceeded(sp, listener, EV_LOGIN, last);
                return;
            }

            String username = params.getString("username");
            if (params.containsKey("session_key")) {
                byte[] key = params.getByteArray("session_key");
                byte[] current = username == null ? null
                        : Base64Util.decode(sp.getString(P_SESSION_KEY + username, null));
                if (key == null || current == null || !MessageDigest.isEqual(key, current)) {
                    fail(listener, EV_LOGIN, ERR_REFUSED, "login refused",
                            "the session key is not the current one of " + username);
                    return;
                }
                loginSucceeded(sp, listener, EV_LOGIN, username);
                return;
            }

            String password = params.getString("userpwd");
            String stored = username == null ? null : sp.getString(P_PASSWORD + username, null);
            if (stored == null) {
                fail(listener, EV_LOGIN, ERR_NO_USER, "user not found",
                        "no account is registered as " + username);
                return;
            }
            if (!stored.equals(password)) {
                fail(listener, EV_LOGIN, ERR_BAD_PASSWORD, "wrong password",
                        "the password does not match the account " + username);
                return;
            }
            loginSucceeded(sp, listener, EV_LOGIN, username);
        }
    }

    /** Logs in as account with a ticket handed over by another app; any non-empty ticket is taken. */
    public static void doYYTicketLogin(Context context, String account, byte[] ticket,
            UIListener listener) {
        synchronized (LOCK) {
            SharedPreferences sp = store(context);
            if (ticket == null || ticket.length == 0) {
                fail(listener, EV_TICKET_LOGIN, ERR_REFUSED, "login refused", "the ticket is empty");
                return;
            }
            if (account == null || account.length() == 0) {
                fail(listener, EV_TICKET_LOGIN, ERR_REFUSED, "login refused",
                        "the ticket names no account");
                return;
            }
            loginSucceeded(sp, listener, EV_TICKET_LOGIN, account);
        }
    }

    /** UTF-8 bytes of id + ":" + the logged-in account, or null before any login succeeded. */
    public static byte[] getTokens(String id) {
        synchronized (LOCK) {
            if (sLoggedInAccount == null) {
                return null;
            }
            return (id + ":" + sLoggedInAccount).getBytes(StandardCharsets.UTF_8);
        }
    }

    public static void sendSmsVerifyForReg(Context context, UIListener listener, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        synchronized (LOCK) {
            SharedPreferences sp = store(context);
            String mobile = params.getString("mobile");
            if (!isMobile(mobile)) {
                fail(listener, EV_SEND_REG, ERR_BAD_MOBILE, "invalid mobile number",
                        "not an 11-digit mobile number starting with 1: " + mobile);
                return;
            }
            if (isRegistered(sp, mobile)) {
                fail(listener, EV_SEND_REG, ERR_REGISTERED, "already registered",
                        "the number " + mobile + " is already registered");
                return;
            }
            sendCode(context, sp, listener, EV_SEND_REG, P_CODE_REG + mobile,
                    params.getString("smsText"));
        }
    }

    public static void doSmsReg(Context context, UIListener listener, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        synchronized (LOCK) {
            SharedPreferences sp = store(context);
            String mobile = params.getString("mobile");
            String code = params.getString("verifyCode");
            String password = params.getString("password");
            if (!isMobile(mobile)) {
                fail(listener, EV_REG, ERR_BAD_MOBILE, "invalid mobile number",
                        "not an 11-digit mobile number starting with 1: " + mobile);
                return;
            }
            if (isRegistered(sp, mobile)) {
                fail(listener, EV_REG, ERR_REGISTERED, "already registered",
                        "the number " + mobile + " is already registered");
                return;
            }
            String sent = sp.getString(P_CODE_REG + mobile, null);
            if (sent == null || !sent.equals(code)) {
                fail(listener, EV_REG, ERR_BAD_CODE, "wrong verify code",
                        "the code does not match the one sent to " + mobile);
                return;
            }
            if (password == null || password.length() == 0) {
                fail(listener, EV_REG, ERR_UNKNOWN, "missing password", "no password was given");
                return;
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(P_PASSWORD + mobile, password);
            editor.remove(P_CODE_REG + mobile);
            editor.putString(K_LAST_REG, mobile);
            editor.apply();
            ensureIds(sp, mobile);
            done(listener, EV_REG);
        }
    }

    public static void sendSmsVerifyForPwd(Context context, UIListener listener, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        synchronized (LOCK) {
            SharedPreferences sp = store(context);
            String mobile = params.getString("mobile");
            if (!isMobile(mobile)) {
                fail(listener, EV_SEND_PWD, ERR_BAD_MOBILE, "invalid mobile number",
                        "not an 11-digit mobile number starting with 1: " + mobile);
                return;
            }
            if (!isRegistered(sp, mobile)) {
                fail(listener, EV_SEND_PWD, ERR_NO_USER, "user not found",
                        "no account is registered as " + mobile);
                return;
            }
            sendCode(context, sp, listener, EV_SEND_PWD, P_CODE_PWD + mobile,
                    params.getString("smsText"));
        }
    }

    public static void doSmsModifyPwd(Context context, UIListener listener, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        synchronized (LOCK) {
            SharedPreferences sp = store(context);
            String mobile = params.getString("mobile");
            String code = params.getString("verifyCode");
            String password = params.getString("password");
            String old = mobile == null ? null : sp.getString(P_PASSWORD + mobile, null);
            if (old == null) {
                fail(listener, EV_MODIFY_PWD, ERR_NO_USER, "user not found",
                        "no account is registered as " + mobile);
                return;
            }
            String sent = sp.getString(P_CODE_PWD + mobile, null);
            if (sent == null || !sent.equals(code)) {
                fail(listener, EV_MODIFY_PWD, ERR_BAD_CODE, "wrong verify code",
                        "the code does not match the one sent to " + mobile);
                return;
            }
            if (password == null || password.length() == 0) {
                fail(listener, EV_MODIFY_PWD, ERR_UNKNOWN, "missing password",
                        "no new password was given");
                return;
            }
            if (password.equals(old)) {
                fail(listener, EV_MODIFY_PWD, ERR_SAME_PASSWORD, "same password",
                        "the new password is the same as the old one");
                return;
            }
            sp.edit()
                    .putString(P_PASSWORD + mobile, password)
                    .remove(P_CODE_PWD + mobile)
                    .apply();
            done(listener, EV_MODIFY_PWD);
        }
    }

    // ---- private helpers ----

    /** The stand-in's preferences, seeded from accounts.properties on first use. */
    private static SharedPreferences store(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!sp.getBoolean(K_SEEDED, false)) {
            List<String> mobiles = new ArrayList<String>();
            Properties accounts = readAccounts();
            for (String mobile : accounts.stringPropertyNames()) {
                mobiles.add(mobile);
            }
            Collections.sort(mobiles);
            SharedPreferences.Editor editor = sp.edit();
            for (String mobile : mobiles) {
                editor.putString(P_PASSWORD + mobile, accounts.getProperty(mobile));
            }
            editor.putBoolean(K_SEEDED, true);
            editor.apply();
            for (String mobile : mobiles) {
                ensureIds(sp, mobile);
            }
        }
        return sp;
    }

    private static Properties readAccounts() {
        Properties accounts = new Properties();
        InputStream in = UICalls.class.getResourceAsStream(ACCOUNTS_RESOURCE);
        if (in == null) {
            Log.w(TAG, "no " + ACCOUNTS_RESOURCE + " on the classpath; starting with no accounts");
            return accounts;
        }
        try {
            accounts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "could not read " + ACCOUNTS_RESOURCE, e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
        return accounts;
    }

    /** Gives the account its yyuid and udbuid the first time it is seen. */
    private static void ensureIds(SharedPreferences sp, String account) {
        if (sp.contains(P_YYUID + account)) {
            return;
        }
        long seq = sp.getLong(K_NEXT_SEQ, 1L);
        sp.edit()
                .putLong(P_YYUID + account, YYUID_BASE + seq)
                .putLong(P_UDBUID + account, UDBUID_BASE + seq)
                .putLong(K_NEXT_SEQ, seq + 1)
                .apply();
    }

    private static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    private static boolean isRegistered(SharedPreferences sp, String mobile) {
        return sp.contains(P_PASSWORD + mobile);
    }

    private static void loginSucceeded(SharedPreferences sp, UIListener listener, String event,
            String account) {
        ensureIds(sp, account);
        byte[] key = new byte[SESSION_KEY_BYTES];
        RANDOM.nextBytes(key);
        sp.edit().putString(P_SESSION_KEY + account, Base64Util.encode(key)).apply();
        sLoggedInAccount = account;

        final Bundle result = new Bundle();
        result.putString("event", event);
        result.putString("uname", account);
        result.putByteArray("session_key", key);
        result.putLong("yyuid", sp.getLong(P_YYUID + account, 0L));
        result.putLong("udbuid", sp.getLong(P_UDBUID + account, 0L));
        post(listener, result, null);
    }

    /** Keeps a new 6-digit code under codeKey and delivers the text into the SMS inbox. */
    private static void sendCode(Context context, SharedPreferences sp, UIListener listener,
            String event, String codeKey, String smsText) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        sp.edit().putString(codeKey, code).apply();

        final ContentValues values = new ContentValues();
        values.put("address", SMS_SENDER);
        values.put("body", smsText == null ? code : smsText.replace("{{code}}", code));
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

    private static void fail(UIListener listener, String event, int code, String message,
            String detail) {
        UIError error = new UIError();
        error.errorCode = code;
        error.errorMessage = message;
        error.errorDetail = detail;
        error.event = event;
        error.step = 1;
        post(listener, null, error);
    }

    private static void post(final UIListener listener, final Bundle result, final UIError error) {
        if (listener == null) {
            return;
        }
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
