/*
 * Opens the web payment page for a purchase and tracks its outcome. pay builds the page URL from
 * the pay token, the app id and whichever PayInfo fields are set. It then lets PayManager append
 * method-specific parameters. showPayWebView starts YYGPayWeb with that URL and listens once for
 * the PayResponse broadcast, reporting either success or cancel.
 */
package com.yy.gamesdk.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.yy.gamesdk.act.YYGPayWeb;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.InternalConstans.Broadcast;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

public class Pay {
	private static final String TAG = "PAY";
	public static final String PAY_URL = "pay_url";
	private static final String SDK_PAY_URL = "https://gpay.duowan.com/wap/index_v2.do";
	private static final String SDK_PAY_URL_TEST = "https://gpay-dev.duowan.com/wap/index_v2.do";
	private static final String PAY_RESULT = "pay_result";

	/**
	 * Makes pay use the test host instead of the live one, so set it before calling pay.
	 */
	private boolean mIsDebug = false;

	public void SetDebug(boolean isDebug) {
		mIsDebug = isDebug;
	}

	public void pay(PayInfo info) {
		String paytoken = UdbManager.getInstance().getPayToken();
		// Without a pay token nothing is opened and no event is reported.
		if (paytoken == null) {
			Log.e(TAG, "paytoken为空");
			return;
		}

		UrlBuilder urlBuilder = null;

		if (mIsDebug) {
			urlBuilder = new UrlBuilder(SDK_PAY_URL_TEST);
		} else {
			urlBuilder = new UrlBuilder(SDK_PAY_URL);
		}

		urlBuilder.add(PayInfo.TOKEN, paytoken);
		urlBuilder.add(PayInfo.GAMEID, GameInfoManager.getInstance().getAppInfo()
				.getAppId());
		if (info.getServerId() != null) {
			urlBuilder.add(PayInfo.SERVERID, info.getServerId());
		}
		if (info.getRoleId() != null) {
			urlBuilder.add(PayInfo.ROLEID, info.getRoleId());
		}
		if (info.getRoleName() != null) {
			urlBuilder.add(PayInfo.NICKNAME, info.getRoleName());
		}
		if (info.getProductId() != null) {
			urlBuilder.add(PayInfo.ITEMID, info.getProductId());
		}
		if (info.getProductName() != null) {
			urlBuilder.add(PayInfo.ITEMNAME, info.getProductName());
		}
		// Zero counts, amounts and prices are treated as unset and left out; for example an amount
		// of 6.0 is sent as "6.0", but 0 is omitted.
		if (info.getProductCount() != 0) {
			urlBuilder.add(PayInfo.ITEMNUM, info.getProductCount());
		}
		if (info.getAmount() != 0) {
			urlBuilder.add(PayInfo.AMOUNT, String.valueOf(info.getAmount()));
		}
		if (info.getCparam() != null) {
			urlBuilder.add(PayInfo.CPARAM, info.getCparam());
		}
		if (info.getPrice() != 0) {
			urlBuilder.add(PayInfo.PRICE, String.valueOf(info.getPrice()));
		}

		// Needs PayManager.init to have run, since it walks the list of payment methods built
		// there.
		PayManager.getInstance().addUrlBuilderParam(urlBuilder);

		String payUrl = urlBuilder.Build();
		showPayWebView(payUrl);
	}

	private void showPayWebView(String url) {
		Intent intent = new Intent(util.getGlobalApplicationContext(),
				YYGPayWeb.class);
		intent.putExtra(PAY_URL, url);

		// The activity is started from the application context rather than from an Activity, which
		// Android allows only with this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		util.getGlobalApplicationContext().startActivity(intent);
		Report.onEvent(util.getGlobalApplicationContext(), PAY_RESULT
				+ Report.BEGIN, null);

		IntentFilter intentFilter = new IntentFilter(
				Broadcast.PayResponse);
		BroadcastReceiver paymentResponseNotify = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Unregistering first makes the receiver fire at most once per opened payment
				// page.
				context.unregisterReceiver(this);

				if (Broadcast.PayResponse.equals(intent
						.getAction())) {

					// A broadcast without the extra counts as 0 and so is reported as success; any
					// other code is reported as cancel.
					int errCode = intent.getIntExtra(InternalConstans.ERROR_CODE, 0);
					if (errCode == 0) {
						Report.onEvent(util.getGlobalApplicationContext(),
								PAY_RESULT + Report.SUCCESS, null);
					} else {
						Report.onEvent(util.getGlobalApplicationContext(),
								PAY_RESULT + Report.CANCEL, null);
					}
				}
			}
		};

		// Only broadcasts from senders holding the permission returned by
		// util.getBroadcastPermission are delivered.
		util.getGlobalApplicationContext().registerReceiver(
				paymentResponseNotify, intentFilter, util.getBroadcastPermission(), null);

	}
}
