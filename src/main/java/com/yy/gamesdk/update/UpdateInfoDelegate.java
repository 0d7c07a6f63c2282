package com.yy.gamesdk.update;

public interface UpdateInfoDelegate {
	void onUpdateInfoResponse(boolean success, UpdateInfo updateInfo);
}
