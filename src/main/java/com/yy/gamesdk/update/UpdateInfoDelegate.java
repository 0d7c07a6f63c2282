/*
 * Receives whether the version query succeeded and the parsed UpdateInfo.
 */
package com.yy.gamesdk.update;

public interface UpdateInfoDelegate {
	void onUpdateInfoResonse(boolean success, UpdateInfo updateInfo);
}
