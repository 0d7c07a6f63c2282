/*
 * Static helpers that read or change Wi-Fi through the system WifiManager and ConnectivityManager.
 * Each of the five state checks compares getWifiState to a single constant. The state checks and
 * setState call the manager directly, while isWifiConnected and the two info readers catch
 * exceptions and return false or 0.
 */
package com.yy.gamesdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class Wifi {

	/**
	 * Number of levels passed to calculateSignalLevel, so results range from 0 to 4.
	 */
	public static final int MAX_WIFI_RSSI = 5;
	
	public static boolean isWifiEnabled(Context context){
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	public static boolean isWifiEnabling(Context context){
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return manager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
	}
	public static boolean isWifiDisabled(Context context){
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return manager.getWifiState() == WifiManager.WIFI_STATE_DISABLED;
	}
	public static boolean isWifiDisabling(Context context){
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return manager.getWifiState() == WifiManager.WIFI_STATE_DISABLING;
	}
	public static boolean isWifiUnknown(Context context){
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return manager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN;
	}

	public static boolean isWifiConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) { return false; }
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo == null) {
				return false;
			}
			// True only when the active network is connected and is Wi-Fi, so a connected mobile
			// network gives false.
			if (!networkInfo.isConnected()) {
				return false;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	public static int getWifiSignalLevel(Context context){
		WifiInfo info = null;
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			info = manager.getConnectionInfo();
			if (info == null) {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		// 0 is also the result when the connection info cannot be read, so callers cannot tell
		// that case from the weakest signal.
		return WifiManager.calculateSignalLevel(info.getRssi(), MAX_WIFI_RSSI);
	}
	
	public static int getWifiLinkSpeed(Context context){
		WifiInfo info = null;
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			info = manager.getConnectionInfo();
			if (info == null) {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		// Link speed is reported in Mbps, and 0 here may also mean the info was unavailable.
		return info.getLinkSpeed();
	}
	
	/**
	 * Returns false when a SecurityException is thrown or the system refuses the request. True
	 * only means the request was accepted, because the state changes asynchronously.
	 */
	public static boolean setState(Context context, boolean isOn){
		boolean isSucc = false;
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			isSucc = manager.setWifiEnabled(isOn);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return isSucc;
	}
}
