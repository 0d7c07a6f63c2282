/*
 * Checks for a newer build of the running app, downloads the reported APK and hands it to the
 * system package installer. GetUpdateInfo builds the query, sends it through Netroid and turns the
 * JSON reply into an UpdateInfo with makeUpdateInfo, then posts the result back on the main
 * looper. DownloadApk picks external or internal storage, checks free space and records the target
 * path and code version in the default SharedPreferences. It then starts a file download whose
 * listener passes progress and outcome to an UpdateDelegate. DeleteLastDownloadApk, which the
 * constructor runs, uses those recorded preferences to remove a leftover APK once the installed
 * code version has caught up.
 */
package com.yy.gamesdk.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.ShareFileTool;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {
	/**
	 * The two result codes below are used as Message.what between the Netroid listener and the
	 * main-thread handler in GetUpdateInfo.
	 */
	public static final String APK_UPDATE_URL = "http://updates.example/client/gameDetail.do";
	public static final int GET_VERSION_FAILD = 10012;
	public static final int GET_VERSION_SUCCESS = 10013;

	public static final int UPDATE_DOWNLOAD_PROGRESS = 10014;
	public static final int UPDATE_DOWNLOAD_FAILD = 10015;
	public static final int UPDATE_DOWNLOAD_SUCCEED = 10016;
	public static final int UPDATE_DOWNLOAD_CANCEL = 10017;

	/**
	 * These are the JSON field names that makeUpdateInfo reads from the server reply.
	 */
	private static final String APKVERSION = "apkVersion";
	private static final String APKCODEVERSION = "apkCodeVersion";
	private static final String APKURL = "apkUrl";
	private static final String APKUPDATEDATE = "apkUpdateDate";
	private static final String APK_DIR = "com.yy.game.update";
	public static final String TAG = "UPDATE_LOG_TAG";
	/**
	 * These preference keys hold the path and code version of the last started download.
	 * DownloadApk writes them and DeleteLastDownloadApk clears them.
	 */
	private static final String LAST_APK_DOWN_PATH = "last_apk_down_path";
	private static final String LAST_APK_CODE_VERSION = "last_apk_code_version";
	private static final String APK_SIZE = "apkSize";
	private static final String APK_FORCE = "force";

	private String gameId;
	/**
	 * The context comes from the global application context when the object is built, so it is not
	 * an Activity; toasts and startActivity go through it.
	 */
	private Context context = util.getGlobalApplicationContext();
	private boolean bDownLoadFromBeakPont;

	/**
	 * This handle belongs to the most recent download and is replaced on each start, so
	 * CancelUpdateDownLoad can only reach the latest one.
	 */
	FileDownloader.DownloadController currentDownload;

	public Update(String gameId) {
		this.gameId = gameId;
		bDownLoadFromBeakPont = true;
		DeleteLastDownloadApk();
	}

	/**
	 * Deletes the APK left by an earlier download, unless that download's recorded code version is
	 * newer than the installed one; in that case the file and both keys are kept. Example:
	 * recorded 12 with installed 11 returns early, while recorded 12 with installed 12 deletes the
	 * file and resets both keys.
	 */
	public void DeleteLastDownloadApk() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String last_down_apk_codeversion = prefs.getString(
				LAST_APK_CODE_VERSION, "");
		String last_down_apk_path = prefs.getString(LAST_APK_DOWN_PATH, "");
		// If the package lookup fails this is Integer.MAX_VALUE, so no recorded version can be
		// greater and the stored file is deleted.
		int current_apk_codeversion = Update
				.GetCurrentApkCodeVersion(this.context);
		// An empty recorded version skips the comparison, so any stored path is deleted.
		if (!last_down_apk_codeversion.equals("")) {
			int last_down_apk_codeversion_int = Integer
					.valueOf(last_down_apk_codeversion);
			if (last_down_apk_codeversion_int > current_apk_codeversion) {
				return;
			}
		}
		if (!last_down_apk_path.equals("")) {
			File file = new File(last_down_apk_path);
			file.delete();
		}

		// Both keys are reset to empty, which the checks above treat as no earlier download.
		prefs.edit().putString(LAST_APK_DOWN_PATH, "").commit();
		prefs.edit().putString(LAST_APK_CODE_VERSION, "").commit();
	}

	public boolean IsbDownLoadFromBeakPont() {
		return bDownLoadFromBeakPont;
	}

	public void SetbDownLoadFromBeakPont(boolean bDownLoadFromBeakPont) {
		this.bDownLoadFromBeakPont = bDownLoadFromBeakPont;
	}

	/**
	 * The download is discarded only while its controller reports that it is still running.
	 */
	public void CancelUpdateDownLoad() {
		if (null != currentDownload && currentDownload.isDownloading())
			currentDownload.discard();
	}

	/**
	 * Chooses a save location and starts the download; a null updateInfo does nothing and the
	 * delegate is not called. With external storage mounted, the folder is <external
	 * dir>/com.yy.game.update/<gameId>; otherwise it is the same relative folder under the cache
	 * dir. Free space is read from the matching volume.
	 */
	public void DownloadApk(UpdateInfo updateInfo, UpdateDelegate updateDelegate) {
		if (null != updateInfo) {
			String apk_path = "";
			String str_sdcard_path = "";
			String strSavePath = "";
			long external_file_remain_size = 0;
			try {
				String sdCardExist = Environment.getExternalStorageState();// 判断sd卡是否存在
				if (sdCardExist.equals(Environment.MEDIA_MOUNTED)) // 判断sd卡是否存在
				{
					str_sdcard_path = Environment.getExternalStorageDirectory()
							.getPath();
					apk_path = str_sdcard_path + "/" + APK_DIR + "/"
							+ gameId;
					external_file_remain_size = util
							.getExternalStorageRemainSize();
				} else// 如果不存在sd卡
				{
					Toast.makeText(context.getApplicationContext(), "sdcard不可用", Toast.LENGTH_LONG)
							.show();
					Log.i(TAG, "sdcard不可用");
					str_sdcard_path = context.getCacheDir().getPath();
					apk_path = str_sdcard_path + "/" + APK_DIR + "/" + gameId;
					external_file_remain_size = util.getInnerDataRemainSize();
				}

				// Example: version 1.2.0 gives "<folder>//1.2.0.apk".
				strSavePath = apk_path + "//"
						+ updateInfo.getVersion() + ".apk";
				// When free space is below the reported size, the delegate gets onDownLoadFail. A
				// delegate that retries on failure, like the one in UpdateHelp, calls back into
				// this method.
				if (external_file_remain_size < updateInfo.getFileSize()) {
					Toast.makeText(context.getApplicationContext(),
							"剩余空间不足， 无法下载", Toast.LENGTH_LONG).show();
					Log.i(TAG, "剩余空间不足， 无法下载");
					updateDelegate.onDownLoadFail(strSavePath);
				} else {
					File dir = new File(apk_path);
					dir.mkdirs();

					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					// The path and code version are saved before the transfer starts, so a later
					// DeleteLastDownloadApk can find the file even if the app stops mid-download.
					prefs.edit().putString(LAST_APK_DOWN_PATH, strSavePath)
							.commit();
					prefs.edit()
							.putString(LAST_APK_CODE_VERSION,
									updateInfo.getCodeVersion()).commit();

					DownloadApk(updateInfo, strSavePath, updateDelegate);
				}
			} catch (Exception e) {
				Toast.makeText(context.getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
				e.printStackTrace();
				updateDelegate.onDownLoadFail(strSavePath);
			}
		}
	}

	/**
	 * Starts the Netroid file download to fileName and maps its listener callbacks onto the
	 * delegate. The returned controller is kept for cancellation.
	 */
	private void DownloadApk(UpdateInfo updateInfo, final String fileName,
			final UpdateDelegate updateDelegate) {

		Listener<Void> lsn = new Listener<Void>() {

			@Override
			public void onProgressChange(long fileSize, long downloadedSize) {
				super.onProgressChange(fileSize, downloadedSize);
				// The argument order is swapped here because the delegate takes the downloaded
				// size first, then the total.
				updateDelegate.onDownLoadProgess(downloadedSize, fileSize);
			}

			@Override
			public void onSuccess(Void result) {
				// The delegate's return value decides whether the installer opens; false leaves
				// the file on disk.
				boolean bContinue = updateDelegate.onDownLoadSucceed(fileName);
				if (bContinue)
					InstallApk(fileName);
			}

			@Override
			public void onCancel() {
				super.onCancel();
				updateDelegate.onDownLoadCancel(fileName);
			}

			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				updateDelegate.onDownLoadFail(fileName);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		};
		currentDownload = Netroid.addFileDownload(fileName,
				updateInfo.getApkUrl(), lsn);
	}

	/**
	 * Opens the system installer only if the file exists and passes hasInstalledAppSignature;
	 * otherwise it returns without telling the delegate.
	 */
	private void InstallApk(String apkFileName) {
		File apkfile = new File(apkFileName);
		if (!apkfile.exists()) {
			return;
		}
		if (!hasInstalledAppSignature(apkfile.getPath())) {
			Log.i(TAG, "apk signature does not match the installed package");
			return;
		}
		Intent intent = new Intent();
		// This flag is required because context is an application context, and starting an
		// activity from a non-Activity context needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkfile),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Accepts the archive only when it declares this app's package name and its signature array
	 * equals the installed one element by element. An unparsable archive, missing signatures, an
	 * empty installed list or a failed lookup all give false.
	 */
	private boolean hasInstalledAppSignature(String apkPath) {
		PackageManager manager = context.getPackageManager();
		PackageInfo archive = manager.getPackageArchiveInfo(apkPath,
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = manager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& installed.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Queries the update details for gameId, adding the channel parameter only when a non-empty
	 * channel is stored. The result reaches the delegate on the main thread.
	 */
	public void GetUpdateInfo(final UpdateInfoDelegate updateInfoDelegate) {
		String channel = ShareFileTool.getChannel(util
				.getGlobalApplicationContext());
		UrlBuilder urlBuilder = new UrlBuilder(APK_UPDATE_URL);
		urlBuilder.add("game", gameId);
		if (channel != null && channel.length() > 0)
			urlBuilder.add("channel", channel);

		@SuppressWarnings("deprecation")
		final Handler msgHandle = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == GET_VERSION_FAILD) {
					updateInfoDelegate.onUpdateInfoResonse(false, null);
				} else if (msg.what == GET_VERSION_SUCCESS) {
					updateInfoDelegate.onUpdateInfoResonse(true,
							(UpdateInfo) msg.obj);
				}
			}
		};

		Listener<JSONObject> lsn = new Listener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				Log.i(TAG, "AsyncGetUpdateInfo's response is:"
						+ (response == null ? "null" : response.toString()));
				// The message starts as a failure and switches to success only when makeUpdateInfo
				// returns an object. A reply missing required fields is therefore reported as
				// false with null.
				Message msg = new Message();
				msg.what = GET_VERSION_FAILD;
				UpdateInfo updateInfo = makeUpdateInfo(response);
				if (null != updateInfo) {
					msg.what = GET_VERSION_SUCCESS;
					msg.obj = updateInfo;
				}
				msgHandle.sendMessage(msg);
			}

			@Override
			public void onError(NetroidError error) {
				error.printStackTrace();
				Message msg = new Message();
				msg.what = GET_VERSION_FAILD;
				msgHandle.sendMessage(msg);
			}
		};

		JsonObjectRequest request = new JsonObjectRequest(urlBuilder.Build(),
				null, lsn);
		Netroid.addRequest(request);

	}

	/**
	 * Builds an UpdateInfo only when apkVersion, apkUrl and apkCodeVersion are all present. For
	 * null input, or when any of them is missing, it returns null.
	 */
	public UpdateInfo makeUpdateInfo(JSONObject jsonInfo) {
		UpdateInfo updateInfo = null;
		String serverApkVersion = null;
		String apkUrl = null;
		String code_version = null;
		String apk_update_date = null;
		String str_is_force = null;
		String str_size = null;
		if (null != jsonInfo) {
			try {
				// getString throws on the first missing required key, leaving the later fields
				// null, so the check below rejects the reply.
				serverApkVersion = jsonInfo.getString(APKVERSION);
				apkUrl = jsonInfo.getString(APKURL);
				code_version = jsonInfo.getString(APKCODEVERSION);
				apk_update_date = jsonInfo.optString(APKUPDATEDATE, null);
				str_size = jsonInfo.optString(APK_SIZE, null);
				// A missing force field counts as "0", and only the exact string "1" marks the
				// update as forced.
				if (jsonInfo.has(APK_FORCE))
					str_is_force = jsonInfo.getString(APK_FORCE);
				else
					str_is_force = "0";
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (null != serverApkVersion && null != apkUrl
					&& null != code_version) {
				updateInfo = new UpdateInfo();
				updateInfo.setApkUrl(apkUrl);
				updateInfo.setCodeVersion(code_version);
				updateInfo.setDate(apk_update_date);
				updateInfo.setVersion(serverApkVersion);
				updateInfo.setGameId(gameId);
				boolean bForce = false;
				if (null != str_is_force && str_is_force.equals("1"))
					bForce = true;
				updateInfo.setForce(bForce);

				// When the size is absent or empty, setFileSize is never called. A non-numeric
				// size throws NumberFormatException to the caller.
				long fileSize = 0;
				if (null != str_size && str_size.length() > 0) {
					fileSize = Integer.parseInt(str_size);
					updateInfo.setFileSize(fileSize);
				}
			}
		}
		return updateInfo;
	}

	/**
	 * Returns the installed versionCode, or Integer.MAX_VALUE if the lookup fails, which makes
	 * every server version compare as not newer.
	 */
	public static int GetCurrentApkCodeVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Returns the versionCode read from an APK file; an archive that cannot be parsed gives
	 * Integer.MAX_VALUE.
	 */
	public static int GetApkCodeVersion(Context context, String apkPath) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = manager.getPackageArchiveInfo(apkPath, 0);
		return info != null ? info.versionCode : Integer.MAX_VALUE;
	}

	/**
	 * Returns the installed versionName, or an empty string when the lookup fails.
	 */
	public static String GetCurrentApkVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns the versionName read from an APK file, or an empty string when it cannot be parsed.
	 */
	public static String GetApkVersion(Context context, String apkPath) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = manager.getPackageArchiveInfo(apkPath, 0);
		return info != null ? info.versionName : "";
	}
}
