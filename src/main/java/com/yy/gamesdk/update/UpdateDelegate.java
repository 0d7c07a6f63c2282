/*
 * Callbacks for one APK download; returning true from onDownLoadSucceed launches the installer.
 */
package com.yy.gamesdk.update;

public interface UpdateDelegate {
	boolean onDownLoadSucceed(String apkFilePath);

	void onDownLoadProgess(long downSize, long totalSize);

	void onDownLoadFail(String apkFilePath);

	void onDownLoadCancel(String apkFilePath);
}
