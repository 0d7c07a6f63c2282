/*
 * Carrier billing payment method built on the mm.purchasesdk Purchase API. init enables it only
 * when the manifest meta-data flag iap is true and the game's JSON info holds a non-empty appId
 * and appKey; it then initializes Purchase with the shared listener. The pay page's bridge posts
 * orders to mHandler, and payWithData orders one unit of the given code. onBillingFinish turns
 * billing codes into 0 or -1 for the PayBase listener. addUrlBuilderParam adds source=yidong to
 * the pay URL when the current game zone passes the filter.
 */
package com.yy.gamesdk.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.yy.gamesdk.act.YYGPayWeb;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayIAP extends PayBase {

	/**
	 * Created in init, so pay calls are posted to the thread that ran init.
	 */
	private Handler mHandler;
	private static final String IAP_ABILITY_URL = "http://yymobilegame.game.yy.com/client/gameDetail.do";
	private static final String IAP_NODE = "iap";
	private static final String IAP_APPID = "appId";
	private static final String IAP_APPKEY = "appKey";
	private static final String IAP_GAMEZONE = "gameZone";
	private String mAppid;
	private String mAppKey;

	private static final String IAP_SWITCH = "iap";

	/**
	 * Zone names from the gameZone array; null means every zone passes filterGameZone.
	 */
	private String[] mGameZoneFilter;

	Purchase mPurchase;

	OnPurchaseListener mPurchaseListener = new OnPurchaseListener() {

		@Override
		public void onAfterApply() {

		}

		@Override
		public void onAfterDownload() {

		}

		@Override
		public void onBeforeApply() {

		}

		@Override
		public void onBeforeDownload() {

		}

		@Override
		public void onBillingFinish(int code, HashMap result) {
			// Codes 104 and 102 are reported as success (0); every other code shows a toast with
			// Purchase.getReason and reports -1.
			switch (code) {
			case 104:
			case 102:
				onPayResult(0);// 成功
				break;
			default:
				String toast = "订购失败.请使用其他支付方式(" + Purchase.getReason(code) + ")";
				Toast.makeText(util.getGlobalApplicationContext(), toast, 2000)
						.show();
				onPayResult(-1);// 失败
				break;
			}
		}

		@Override
		public void onInitFinish(int code) {

		}

		@Override
		public void onQueryFinish(int code, HashMap result) {

		}

		@Override
		public void onUnsubscribeFinish(int code) {

		}

	};

	@Override
	public boolean init(Activity activity) {
		Bundle metaData = util.getMetaDataValue();

		mHandler = new Handler();
		boolean IAPSwitch = false;

		if (metaData != null) {
			IAPSwitch = metaData.getBoolean(IAP_SWITCH);
		}
		if (IAPSwitch) {
			parseIAPInfo();
			// Without both credentials Purchase is never set up and PayManager leaves this method
			// out.
			if (mAppid == null
					|| mAppid.length() <= 0
					|| mAppKey == null
					|| mAppKey.length() <= 0) {
				return false;
			}

			mPurchase = Purchase.getInstance();
			mPurchase.setAppInfo(mAppid, mAppKey);
			mPurchase.init(activity, mPurchaseListener);
			return true;
		}

		return false;
	}

	private void parseIAPInfo() {
		JSONObject gameJsonInfo = GameInfoManager.getInstance()
				.getGameJsonInfo();
		if (gameJsonInfo == null)
			return;
		try {
			// A missing node or key throws JSONException, which is swallowed. If only gameZone is
			// missing, appId and appKey stay set and mGameZoneFilter stays null, so every zone
			// passes.
			JSONObject jsonIap = gameJsonInfo.getJSONObject(IAP_NODE);
			if (jsonIap != null) {
				mAppid = jsonIap.getString(IAP_APPID);
				mAppKey = jsonIap.getString(IAP_APPKEY);

				JSONArray array = jsonIap.getJSONArray(IAP_GAMEZONE);
				// An empty array also leaves the filter null.
				if (array != null && array.length() > 0) {
					mGameZoneFilter = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						mGameZoneFilter[i] = array.getString(i);
					}
				}
			}
		} catch (JSONException e) {
		}

	}

	private boolean filterGameZone() {

		boolean result = false;
		if (mAppid == null || mAppid.length() <= 0 || mAppKey == null
				|| mAppKey.length() <= 0) {
			return result;
		}
		String server = GameInfoManager.getInstance().getAppInfo()
				.getGameZone();
		// With zones ["1", "3"] and current zone "3" the result is true; with zone "2" it is
		// false.
		if (mGameZoneFilter != null) {
			for (int i = 0; i < mGameZoneFilter.length; i++) {
				if (mGameZoneFilter[i] == null)
					continue;
				if (mGameZoneFilter[i].equals(server)) {
					result = true;
					break;
				}
			}
		} else {
			result = true;
		}
		return result;
	}

	public synchronized void payWithData(Context context, String payCode,
			String extData) {
		// mPurchase is null when init returned false, and in that case the user is told to pick
		// another method.
		if (mPurchase != null) {
			mPurchase.order(context, payCode, 1, extData, true,
					mPurchaseListener);
		} else {
			Toast.makeText(context, "收费充值功能已关闭，请使用其他方式进行充值", 2000).show();
		}
	}

	public void addUrlBuilderParam(UrlBuilder urlBuilder) {

		if (filterGameZone()) {
			urlBuilder.add("source", "yidong");
		}
	}

	public PayInterface getPayInterface(final Activity activity) {

		return new PayInterface() {

			@JavascriptInterface
			public void pay(final String paycode, final String extData) {
				if (activity instanceof YYGPayWeb && !((YYGPayWeb) activity).isPayPage()) return;

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						payWithData(activity, paycode, extData);
					}
				});

			}
		};
	}

	public String getName() {
		return "IAP";
	}

}
