/*
 * Runs the update flow on an Activity. update() reads the cached game JSON and parses it with
 * makeUpdateInfo. processUpdate then compares the server code version with the installed one: a
 * newer server version opens the confirm dialog, and otherwise the listener gets NoNewVersion or
 * GetNewVersionError. Confirming opens a progress dialog that cannot be dismissed and starts the
 * download with a delegate that moves the bar, retries failures and reports the outcome through
 * onUpdateComplete.
 */
package com.yy.gamesdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.Wifi;
import com.yy.gamesdk.utils.util;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class UpdateHelp {
	private final static String TAG = "YYAccount_UpdateHelp";
	public final static String APKVERSION = "apkCodeVersion";
	public final static String APKURL = "apkUrl";
	private String mApkUrl;
	private Activity mContext;
	UpdateListener mListener;
	NotificationManager mManager;
	Notification mNotif;
	/**
	 * With the post-increment check in onDownLoadFail, this allows six restarts after the first
	 * attempt before the failure is reported.
	 */
	private static final int retryUpdate = 5;
	private Update update;

	public UpdateHelp(Activity activity, String gameId, UpdateListener listener) {
		mContext = activity;
		mListener = listener;
		update = new Update(gameId);
		update.SetbDownLoadFromBeakPont(true);
		update.DeleteLastDownloadApk();
	}

	private void processUpdate(UpdateInfo updateInfo) {
		if (updateInfo == null) {
			return;
		}
		String serverApkVersion = updateInfo.getCodeVersion();
		mApkUrl = updateInfo.getApkUrl();
		if (mApkUrl == null || TextUtils.isEmpty(mApkUrl)
				|| serverApkVersion == null
				|| TextUtils.isEmpty(serverApkVersion)) {
			mListener.onUpdateComplete(UpdateErrorCode.GetNewVersionError,
					"apkurl或apkversion为空");
			return;
		}
		// Integer.valueOf throws NumberFormatException for a non-numeric code version, and nothing
		// here catches it. Example: server 15 against installed 14 shows the dialog, while 14
		// against 14 reports NoNewVersion.
		int serverV = Integer.valueOf(serverApkVersion);
		int currentV = Update.GetCurrentApkCodeVersion(mContext);
		if (serverV > currentV) {
			this.showUpdateNotifyDialog(updateInfo);
		} else {
			mListener.onUpdateComplete(UpdateErrorCode.NoNewVersion, "当前版本已经是最新的");
		}
	}

	/**
	 * Uses the game JSON that GameInfoManager already holds instead of sending the network query
	 * in Update.GetUpdateInfo.
	 */
	public void update() {
		JSONObject jsonInfo = GameInfoManager.getInstance().getGameJsonInfo();
		UpdateInfo updateInfo = update.makeUpdateInfo(jsonInfo);
		if (updateInfo != null) {
			processUpdate(updateInfo);
		} else {
			mListener.onUpdateComplete(UpdateErrorCode.GetNewVersionError,
					"没有更新信息");
		}
	}

	private interface IUpdateProgress {
		void setProgress(int percent, String text);

		void enableCancelBtn(boolean cancel, OnClickListener lsn);

		void dismiss();
	}

	/**
	 * Inflates the download layout by resource name and shows it in a dialog that back presses and
	 * outside taps cannot close. The returned IUpdateProgress is the only handle to that dialog.
	 */
	private IUpdateProgress showProgressDlg() {
		LayoutInflater inflater = LayoutInflater.from(util
				.getGlobalApplicationContext());
		View progressView = inflater.inflate(
				util.getResourceIdByName(InternalConstans.LAYOUT, "yyg_download_pop"), null);
		final ProgressBar pb = (ProgressBar) progressView
				.findViewById(util.getResourceIdByName(InternalConstans.ID, "progressbar"));
		final TextView tv = (TextView) progressView.findViewById(util
				.getResourceIdByName(InternalConstans.ID, "textview"));
		final Button cancelBtn = (Button) progressView.findViewById(util
				.getResourceIdByName(InternalConstans.ID, "cancel"));
		// The cancel button starts hidden; Update shows it only for updates that are not forced.
		cancelBtn.setVisibility(View.INVISIBLE);
		pb.setProgress(0);
		tv.setText("");
		final AlertDialog updateDialog = new AlertDialog.Builder(mContext)
				.create();
		updateDialog.show();
		updateDialog.getWindow().setContentView(progressView);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.setCancelable(false);

		return new IUpdateProgress() {

			@Override
			public void setProgress(int percent, String text) {

				pb.setProgress(percent);
				tv.setText(text);
			}

			@Override
			public void enableCancelBtn(boolean cancel, OnClickListener lsn) {
				if (!cancel) {
					cancelBtn.setVisibility(View.INVISIBLE);
				} else {
					cancelBtn.setVisibility(View.VISIBLE);
					cancelBtn.setOnClickListener(lsn);
				}
			}

			@Override
			public void dismiss() {
				updateDialog.dismiss();
			}

		};
	}

	/**
	 * Each call makes a new delegate with its own retry counter, so the count carries across the
	 * restarts this delegate triggers but not across separate Update calls.
	 */
	private UpdateDelegate getUpdateDelegate(
			final UpdateListener updateListener,
			final IUpdateProgress iProgress, final UpdateInfo updateInfo) {
		return new UpdateDelegate() {
			private DecimalFormat df = new DecimalFormat("0.00");
			private int retry = 0;

			@Override
			public boolean onDownLoadSucceed(String apkFilePath) {
				iProgress.dismiss();
				updateListener.onUpdateComplete(UpdateErrorCode.NoError, "");
				// Returning true makes Update open the installer after the dialog is closed.
				return true;
			}

			@Override
			public void onDownLoadProgess(long downSize, long totalSize) {
				if (iProgress != null) {
					// Example: 3,145,728 of 10,485,760 bytes gives 30 percent and "3.00/10.00 MB".
					iProgress.setProgress((int) (downSize * 100 / totalSize),
							df.format(downSize * 1.0 / 1024 / 1024)
									+ "/"
									+ df.format(totalSize * 1.0 / 1024 / 1024)
									+ " MB");
				}
			}

			@Override
			public void onDownLoadFail(String apkFilePath) {
				// Example: with retry at 5 the check passes and it becomes 6, so the next failure
				// dismisses the dialog and reports GetNewVersionError.
				if (retry++ <= retryUpdate) {
					update.DownloadApk(updateInfo, this);
				} else {
					iProgress.dismiss();
					updateListener.onUpdateComplete(UpdateErrorCode.GetNewVersionError,
							"下载失败");
				}
			}

			@Override
			public void onDownLoadCancel(String apkFilePath) {
				// Unlike the failure path, this does not dismiss the progress dialog; the cancel
				// button's click handler closes it.
				Log.i(TAG, "onDownLoadCancel:" + apkFilePath);
				updateListener.onUpdateComplete(UpdateErrorCode.Cancel,
						"取消了下载");
			}

		};
	}

	/**
	 * 更新软件
	 */
	protected void Update(final UpdateInfo updateInfo) {
		final IUpdateProgress iProgress = showProgressDlg();
		// A forced update never gets a cancel button, so the dialog stays until the download
		// succeeds or runs out of retries.
		if (!updateInfo.isForce()) {
			iProgress.enableCancelBtn(true, new OnClickListener() {
				@Override
				public void onClick(View v) {
					update.CancelUpdateDownLoad();
					iProgress.dismiss();
				}
			});
		}
		UpdateDelegate updateDelegate = getUpdateDelegate(mListener,
				iProgress, updateInfo);
		update.DownloadApk(updateInfo, updateDelegate);
	}

	/**
	 * Asks the user to confirm and adds a Wi-Fi hint when Wi-Fi is not connected. OK starts
	 * Update, and Cancel reports Cancel to the listener without downloading.
	 */
	protected void showUpdateNotifyDialog(final UpdateInfo updateInfo) {
		String msg = "检查到新版本，是否更新。";
		boolean isWifiConnected = Wifi.isWifiConnected(mContext);
		if (!isWifiConnected) {
			msg += "建议在wifi环境下进行。";
		}
		// Both buttons share the same LayoutParams with weight 1.0.
		LayoutParams btnLayout = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, 1.0f);
		final Button okBtn = new Button(mContext);
		okBtn.setLayoutParams(btnLayout);
		final Button cancelBtn = new Button(mContext);
		cancelBtn.setLayoutParams(btnLayout);
		okBtn.setText("确定");
		cancelBtn.setText("取消");
		final AlertDialog dialog = util.getMessageBox(mContext, "版本升级", msg,
				okBtn, cancelBtn);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Update(updateInfo);
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mListener.onUpdateComplete(UpdateErrorCode.Cancel, "取消了下载");
			}
		});
	}

}
