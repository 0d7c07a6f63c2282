package com.yy.gamesdk;

import android.content.pm.ActivityInfo;

/**
 * What the game hands to init: its id, whether to check for a new version, and how the SDK's
 * screens are shown.
 */
public class AppInfo {

	private String mAppId;
	private boolean mNeedUpdate = false;
	private boolean mDebug = false;
	private String mGameZone = "";
	/** an ActivityInfo.SCREEN_ORIENTATION_* constant */
	private int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public boolean isNeedUpdate() {
		return mNeedUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		mNeedUpdate = needUpdate;
	}

	public boolean isDebug() {
		return mDebug;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public String getGameZone() {
		return mGameZone;
	}

	public void setGameZone(String gameZone) {
		mGameZone = gameZone;
	}

	public int getScreenOrientation() {
		return mScreenOrientation;
	}

	public void setScreenOrientation(int screenOrientation) {
		mScreenOrientation = screenOrientation;
	}
}
