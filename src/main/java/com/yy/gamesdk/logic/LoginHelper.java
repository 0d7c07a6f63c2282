/*
 * Keeps a persisted list of accounts that have logged in, each with an optional session key, and
 * wraps UdbManager login calls so every result updates that list before reaching the caller's
 * listener. The static initializer loads the list from a file under util.getConfigPath(), and the
 * add, remove and key-clearing methods each write the whole list back with save. On success
 * LoginListener stores the base64 session key, or an empty one when remembering is off, and moves
 * the account to the end; on failure it blanks that account's key. loginWithLastInfo later hands
 * the stored key back to UdbManager, and hasSessionKey reports whether one exists.
 */
package com.yy.gamesdk.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.util;
import com.yy.udbsdk.Base64Util;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginHelper {

    /**
     * File name appended to util.getConfigPath(); it holds the whole list as one object.
     */
    private static final String SAVE_FILE = "logineduserinfo.data";

    /**
     * 登陆过的用户信息,可能包含 session key
     * 
     */
    public static class LoginedUserInfo implements Serializable {
        /**
         * Keep this value unchanged: a different serialVersionUID makes lists saved earlier fail
         * to deserialize.
         */
        private static final long serialVersionUID = -7250998119037915145L;
        public String username;
        /**
         * Base64 text of the session key bytes, or "" when the password was not remembered or the
         * last login for this name failed.
         */
        public String sessionKey;
    }

    static {
        // Runs when the class is first used, filling mLoginedUserInfos before any other method
        // touches it.
        init();
    }

    /**
     * Deliberately has no initializer: static initializers run in textual order, so one here would
     * run after the static block above and discard the loaded list.
     */
    private static ArrayList<LoginedUserInfo> mLoginedUserInfos;

    /**
     * A null result, such as when no file exists yet, becomes an empty list, so the other methods
     * iterate without null checks. Calling it again reloads from disk and drops unsaved changes.
     */
    public static void init() {
        mLoginedUserInfos = (ArrayList<LoginedUserInfo>) util.getObjectFromFile(util.getConfigPath()
                + SAVE_FILE);
        if (mLoginedUserInfos == null) {
            mLoginedUserInfos = new ArrayList<LoginedUserInfo>();
        }
    }

    public static void save() {
        util.saveObjectToFile(mLoginedUserInfos, util.getConfigPath() + SAVE_FILE);
    }

    public static ArrayList<LoginedUserInfo> getLoginedUserInfos() {
        return mLoginedUserInfos;
    }

    public static void addLoginedInfo(LoginedUserInfo loginedUserInfo) {

        // Null or empty names are ignored and nothing is saved.
        if (loginedUserInfo.username == null || loginedUserInfo.username.length() == 0) {
            return;
        }

        // Removing the old entry first keeps one entry per name when entries come only through
        // here, and puts the latest login last: adding a to [a, b] gives [b, a].
        for (int i = 0; i < mLoginedUserInfos.size(); i++) {
            LoginedUserInfo item = mLoginedUserInfos.get(i);
            if (item != null && item.username != null && item.username.equals(loginedUserInfo.username)) {
                mLoginedUserInfos.remove(i);
                break;
            }
        }
        mLoginedUserInfos.add(loginedUserInfo);
        save();
    }

    /**
     * Keeps the account in the list but blanks its key; save runs even when no entry matched.
     */
    private static void clearSessionKey(String username) {
        if (username == null || username.length() == 0) {
            return;
        }
        for (int i = 0; i < mLoginedUserInfos.size(); i++) {
            LoginedUserInfo item = mLoginedUserInfos.get(i);
            if (item != null && item.username != null && item.username.equals(username)) {

                item.sessionKey = "";
                break;
            }
        }

        save();
    }

    public static void removeLoginedInfo(int index) {
        // An index outside the list makes ArrayList throw IndexOutOfBoundsException before save
        // runs.
        mLoginedUserInfos.remove(index);
        save();
    }

    public static void removeLoginedInfo(String username) {
        if (username == null || username.length() == 0) {
            return;
        }
        for (int i = 0; i < mLoginedUserInfos.size(); i++) {
            LoginedUserInfo item = mLoginedUserInfos.get(i);
            if (item != null && item.username != null && item.username.equals(username)) {
                mLoginedUserInfos.remove(i);
                break;
            }
        }

        // Saves even when the name was not found.
        save();
    }

    private static class LoginListener extends UdbManager.UdbListener {
        private UdbManager.UdbListener mUdbListener;
        private boolean mSavePwd = true;

        public LoginListener(UdbManager.UdbListener udbListener, boolean bSavePwd) {
            mUdbListener = udbListener;
            mSavePwd = bSavePwd;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onResult(int errorCode, Bundle info) {
            // The name is read before the error check so the failure branch can blank that
            // account's key; info must not be null.
            String username = info.getString("uname");
            if (errorCode == 0) {
                byte[] sessionKeyBytes = info.getByteArray("session_key");
                // A success without key bytes leaves the stored list untouched.
                if (sessionKeyBytes != null) {
                    String realSessionKey = Base64Util.encode(sessionKeyBytes);
                    LoginedUserInfo loginedUserInfo = new LoginedUserInfo();
                    loginedUserInfo.username = username;
                    if (mSavePwd) {
                        loginedUserInfo.sessionKey = realSessionKey;
                    } else {
                        // With remembering off the account is still recorded, keeping its name but
                        // no key.
                        loginedUserInfo.sessionKey = "";
                    }
                    addLoginedInfo(loginedUserInfo);
                }
            } else {
                clearSessionKey(username);
            }

            // The caller's listener runs after the list has been updated and saved, so it sees the
            // new state.
            mUdbListener.onResult(errorCode, info);
        }

    }

    /**
     * 密码登陆
     * 
     * @param context
     * @param username
     * @param password
     * @param bsavepwd
     *            是否记住密码
     * @param listener
     */
    public static void login(Context context, String username, String password, boolean bsavepwd,
            UdbManager.UdbListener listener) {
        UdbManager.getInstance().login(context, username, password, new LoginListener(listener, bsavepwd));
    }

    /**
     * 通过YY票据登陆
     * 
     * @param context
     * @param username
     * @param yyTicket
     * @param bsavepwd
     * @param listener
     */
    public static void loginWithTicket(Context context, String username, String yyTicket, boolean bsavepwd,
            UdbManager.UdbListener listener) {
        UdbManager.getInstance().loginWithTicket(context, username, yyTicket, new LoginListener(listener, bsavepwd));
    }

    /**
     * 通过票据登陆
     * 
     * @param context
     * @param username
     *            用户名
     * @param mcTicket
     *            票据
     * @param bsavepwd
     * @param listener
     */
    public static void loginWithTicket(Context context, String username, byte[] mcTicket, boolean bsavepwd,
            UdbManager.UdbListener listener) {
        UdbManager.getInstance().loginWithTicket(context, username, mcTicket, new LoginListener(listener, bsavepwd));
    }

    /**
     * True only when the first entry with this name has a non-empty key; the break stops at that
     * first match.
     */
    public static boolean hasSessionKey(String username) {

        if (username != null && username.length() > 0) {
            for (int i = 0; i < mLoginedUserInfos.size(); i++) {
                LoginedUserInfo item = mLoginedUserInfos.get(i);
                if (item != null && item.username != null && item.username.equals(username)) {
                    if (item.sessionKey != null && item.sessionKey.length() > 0) {
                        return true;
                    }
                    break;
                }
            }
        }

        return false;
    }

    /**
     * 通过过去登陆的信息登陆
     * 
     * @param context
     * @param username
     * @param bsavepwd
     *            是否记住密码
     * @param listener
     */
    public static void loginWithLastInfo(Context context, String username, boolean bsavepwd, UdbManager.UdbListener listener) {
        // Sent as the key when no entry matches, including a null username; a matching entry with
        // an empty key sends "" instead.
        String sessionKey = "nosessionkey";
        for (int i = 0; i < mLoginedUserInfos.size(); i++) {
            LoginedUserInfo item = mLoginedUserInfos.get(i);
            if (item != null && item.username != null && item.username.equals(username)) {
                sessionKey = item.sessionKey;
                break;
            }
        }
        UdbManager.getInstance().loginWithSessionKey(context, username, sessionKey, new LoginListener(listener, bsavepwd));
    }

    public static class YYTicketInfo {
        public String username;
        public byte[] yyticket;
    }

    /**
     * Scans running activities in order and takes the first whose intent carries either extra, so
     * one of the two fields may be null; returns null when none carries either.
     */
    public static YYTicketInfo getYYTicketInfo() {
        YYTicketInfo ticketInfo = null;
        Activity[] activities = util.GetAllRunningActivities();
        for (int i = 0; i < activities.length; i++) {
            Intent gameCenterIntent = activities[i].getIntent();
            byte[] ticketFromGameCenterIntent = gameCenterIntent.getByteArrayExtra(InternalConstans.YYTICKET);
            String usernameFromGameCenterIntent = gameCenterIntent.getStringExtra(InternalConstans.YYUNAME);

            if (ticketFromGameCenterIntent != null || usernameFromGameCenterIntent != null) {
                ticketInfo = new YYTicketInfo();
                ticketInfo.yyticket = ticketFromGameCenterIntent;
                ticketInfo.username = usernameFromGameCenterIntent;
                break;
            }
        }
        return ticketInfo;
    }

}
