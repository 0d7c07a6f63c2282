/*
 * Holds the session a login produces, as plain getters and setters with no checks. The login flow
 * fills it, the game receives it through its callback, and GameInfoManager keeps one as the
 * current user.
 */
package com.yy.gamesdk;

/**
 * The result of a login, handed to the game.
 */
public class LoginInfo {

	private String mSid;
	private String mTime;
	/**
	 * The tests expect a udbid of 3000000002, which is above int's range, so these ids must stay
	 * long.
	 */
	private long mYYUid;
	private long mUdbid;
	private String mUsername;
	private String mAccount;

	public String getSid() {
		return mSid;
	}

	public void setSid(String sid) {
		mSid = sid;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public long getYYUid() {
		return mYYUid;
	}

	public void setYYUid(long yyuid) {
		mYYUid = yyuid;
	}

	public long getUdbid() {
		return mUdbid;
	}

	public void setUdbid(long udbid) {
		mUdbid = udbid;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		mAccount = account;
	}
}
