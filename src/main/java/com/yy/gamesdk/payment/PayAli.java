/*
 * Alipay payment method. Its bridge object lets the pay page start an Alipay payment, which runs
 * on a worker thread. The outcome is reported either as a failure broadcast or through the PayBase
 * listener.
 */
package com.yy.gamesdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.PayTask;
import com.yy.gamesdk.act.YYGPayWeb;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

public class PayAli extends PayBase {

	public static final String TAG = "PAYALI";

	public static final String RESULT_STATUS_SUCCESS = "9000";
	public static final String RESULT_STATUS_PAYING = "8000";
	public static final String RESULT_STATUS_CANCEL = "6001";
	public static final String RESULT_STATUS_NETWORK = "6002";
	public static final String RESULT_STATUS_FAILED = "4000";
	public static final String RESULT_KEY_STATUS = "resultStatus";
	public static final String RESULT_KEY_RESULT = "result";
	public static final String RESULT_KEY_MEMO = "memo";

	/**
	 * Always succeeds, so PayManager always keeps this method.
	 */
	public boolean init(Activity activity) {
		return true;
	};

	public String getName() {
		return "ali";
	}

	@Override
	public void addUrlBuilderParam(UrlBuilder urlBuilder) {

	}

	public PayInterface getPayInterface(final Activity activity) {
		return new PayInterface() {
			@JavascriptInterface
			public void pay(final String paycode, final String extData) {
				// Calls are ignored while a YYGPayWeb activity is not on its pay page.
				if (activity instanceof YYGPayWeb && !((YYGPayWeb) activity).isPayPage()) return;
				Log.i(TAG, "页面回调: paycode=" + paycode + ", extData="
						+ extData);

				// PayTask.pay blocks until the user finishes, so it runs on its own thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						payWithData(activity, paycode, extData);
					}
				}).start();

			}

		};
	}

	/**
	 * Synchronized so that two payments on this instance run one after another.
	 */
	public synchronized void payWithData(Activity activity, String payCode,
			String extData) {
		// 构造PayTask 对象
		PayTask aliPay = new PayTask(activity);
		// 调用pay 接口，获取支付结果
		String result = aliPay.pay(extData);

		Log.d(TAG, result);

		// Any status other than 9000 broadcasts ERROR_CODE -1; only a success reaches onPayResult.
		if (!RESULT_STATUS_SUCCESS.equals(getResultValue(result, RESULT_KEY_STATUS))) {
			Intent intent = new Intent();
			intent.setAction(YYGPayWeb.PAYMENTRESPONSE);
			intent.putExtra(InternalConstans.ERROR_CODE, -1);
			util.getGlobalApplicationContext().sendBroadcast(intent);
		} else {
			onPayResult(0);
		}
	}

	/**
	 * Removes spaces, then returns the text between key={ and the first }; for example
	 * resultStatus={9000};memo={} gives 9000.
	 */
	private String getResultValue(String result, String key) {
		String res = result.replace(" ", "");

		String skey = key + "={";
		int from = res.indexOf(skey) + skey.length();
		int to = res.indexOf("}");

		return res.substring(from, to);
	}

}
