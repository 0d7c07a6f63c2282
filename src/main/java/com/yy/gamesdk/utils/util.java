/*
 * Static helpers shared across the SDK. Each helper that needs a context gets the application
 * through reflection on ActivityThread, so none of them can take a context argument. The file
 * helpers load Properties and serialized objects, print their errors, and return null or do
 * nothing on failure instead of throwing. The UI helpers create and show toasts and dialogs.
 */
package com.yy.gamesdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers shared by the SDK. The SDK is handed no context of its own, so the application is found
 * through the process's ActivityThread.
 */
public class util {

	/**
	 * This is the SharedPreferences file used by getSharedPreferences. InitTest reads the RunTime
	 * counter from it.
	 */
	private static final String PREFS_NAME = "yygamesdk";

	/**
	 * Each helper here that needs a context goes through this call, so a failed reflective lookup
	 * surfaces as this IllegalStateException from any of them.
	 */
	public static Context getGlobalApplicationContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("no application in this process", e);
		}
	}

	/**
	 * The activities of this process, from ActivityThread's records; empty when they can't be read.
	 */
	public static Activity[] GetAllRunningActivities() {
		ArrayList<Activity> activities = new ArrayList<Activity>();
		try {
			Class<?> threadClass = Class.forName("android.app.ActivityThread");
			Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
			// mActivities is a private field of ActivityThread holding one record per activity, so
			// it must be made accessible before it can be read.
			Field recordsField = threadClass.getDeclaredField("mActivities");
			recordsField.setAccessible(true);
			for (Object record : ((Map<?, ?>) recordsField.get(thread)).values()) {
				// Each record keeps its Activity in a private field named activity, which is read
				// the same way.
				Field activityField = record.getClass().getDeclaredField("activity");
				activityField.setAccessible(true);
				Activity activity = (Activity) activityField.get(record);
				// A record may have no activity, so null entries are skipped.
				if (activity != null) {
					activities.add(activity);
				}
			}
		} catch (Exception e) {
			// Any reflection failure is only printed, and the activities gathered so far are still
			// returned, so the array can be partial or empty.
			e.printStackTrace();
		}
		return activities.toArray(new Activity[activities.size()]);
	}

	/**
	 * The signature permission that the SDK's receivers ask of a broadcast's sender: the app declares
	 * and uses it, so other apps can't send them the SDK's broadcasts.
	 */
	public static String getBroadcastPermission() {
		// The permission name is derived from the host package, so for package "org.sample" it is
		// "org.sample.permission.GAMESDK_BROADCAST".
		return getGlobalApplicationContext().getPackageName() + ".permission.GAMESDK_BROADCAST";
	}

	public static SharedPreferences getSharedPreferences() {
		// MODE_PRIVATE keeps these preferences readable only by this app.
		return getGlobalApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The SDK's folder on external storage, ending in '/'.
	 */
	public static String getConfigPath() {
		// The result has the form external-storage-root + "/" + SDK_PACKAGE_NAME + "/config/".
		// Callers append a file name to it, as InitTest does with "properties.dat".
		return Environment.getExternalStorageDirectory() + "/" + InternalConstans.SDK_PACKAGE_NAME + "/config/";
	}

	/**
	 * This returns null, not an empty Properties, when the file is missing or can't be read, so
	 * callers must check for null.
	 */
	public static Properties loadConfig(String path) {
		Properties properties = new Properties();
		try {
			InputStream in = new FileInputStream(path);
			try {
				properties.load(in);
			} finally {
				// The stream is closed in finally, so it is released even when load throws.
				in.close();
			}
			return properties;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A missing file gives null without trying to open it. Any other failure, including an unknown
	 * class, also gives null after printing the error.
	 */
	public static Object getObjectFromFile(String path) {
		if (!new File(path).exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveObjectToFile(Object object, String path) {
		// Missing parent folders are created first so FileOutputStream can open the file. The path
		// must name a parent folder.
		new File(path).getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Write errors are only printed, so the caller can't tell whether the object was
			// saved.
			e.printStackTrace();
		}
	}

	public static void toast_short(String text) {
		// A toast built here must be shown from a thread with a Looper, as Toast requires.
		Toast.makeText(getGlobalApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void toast_long(String text) {
		Toast.makeText(getGlobalApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	public static AlertDialog showProgressDlg(Context context, String text, boolean cancelable) {
		// The dialog is shown at once and returned so the caller can dismiss it later. The context
		// must be an Activity for show to succeed.
		AlertDialog dialog = new AlertDialog.Builder(context).setMessage(text).setCancelable(cancelable).create();
		dialog.show();
		return dialog;
	}

	/**
	 * Shows a dialog with a title, a text and the two given buttons side by side.
	 */
	public static AlertDialog getMessageBox(Context context, String title, String text, Button okButton,
			Button cancelButton) {
		// The buttons are laid out left to right, ok then cancel. Their click handlers belong to
		// the caller, and neither button may already have a parent view.
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.addView(okButton);
		buttons.addView(cancelButton);
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(text).setView(buttons)
				.create();
		dialog.show();
		return dialog;
	}

	/**
	 * The line-1 number, or null when it is unknown or may not be read.
	 */
	public static String getTelephoneNumber() {
		TelephonyManager tm = (TelephonyManager) getGlobalApplicationContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		try {
			// Without the phone permission this throws SecurityException, which is turned into
			// null. It can also return null or an empty string when the SIM doesn't expose a
			// number.
			return tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The application's meta-data from its manifest, or null.
	 */
	public static Bundle getMetaDataValue() {
		Context context = getGlobalApplicationContext();
		try {
			// metaData is null when the manifest declares no meta-data, so callers must check for
			// null either way.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (NameNotFoundException e) {
			return null;
		}
	}

	public static int getResourceIdByName(String type, String name) {
		Context context = getGlobalApplicationContext();
		// getIdentifier returns 0 when nothing matches. For example, type "id" with name
		// "loginbtn" finds the app's R.id.loginbtn.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static long getExternalStorageRemainSize() {
		// This is the number of bytes usable by this app on external storage.
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	public static long getInnerDataRemainSize() {
		// This is the number of bytes usable by this app in its internal files folder.
		return getGlobalApplicationContext().getFilesDir().getUsableSpace();
	}

	public static String getCurrentTimeSec() {
		// Milliseconds are divided down to whole seconds and truncated, so 12345678 ms gives
		// "12345".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
}
