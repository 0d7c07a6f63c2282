/*
 * Singleton that holds the usable payment methods and passes their results on to registered
 * listeners. init must run first: it keeps Alipay, and IAP when its setup succeeds, makes itself
 * each one's listener, and creates the handler and the listener list. Results are reposted to that
 * handler before listeners see them, and registPayment exposes each method's bridge to a WebView.
 */
package com.yy.gamesdk.payment;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;

import com.yy.gamesdk.utils.UrlBuilder;

import java.util.ArrayList;

public class PayManager implements PayBase.PayListener {

	private static final String TAG = "PayManager";
	private static PayManager sPayManager = null;

	private ArrayList<PayBase> mPayImps;
	private ArrayList<PayManager.PayListener> mPayListeners;
	private Handler mHandler;

	public interface PayListener {
		/** 支付结果 0,成功 -1,失败 */
		public void onPayResult(int errorCode);
	}

	public static synchronized PayManager getInstance() {
		if (sPayManager == null) {
			sPayManager = new PayManager();
		}
		return sPayManager;
	}

	/**
	 * Calling init again builds a new listener list, so listeners added earlier are dropped.
	 */
	public void init(Activity activity) {
		mPayImps = new ArrayList<PayBase>();
		PayBase ali = new PayAli();
		if (ali.init(activity)) {
			mPayImps.add(ali);
			ali.setListener(this);
		}

		PayBase iap = new PayIAP();
		if (iap.init(activity)) {
			mPayImps.add(iap);
			iap.setListener(this);
		}
		mHandler = new Handler();
		mPayListeners = new ArrayList<PayListener>();
	}

	public void addListener(PayListener payListener) {
		// Adding the same listener twice keeps only one entry.
		if (!mPayListeners.contains(payListener)) {
			mPayListeners.add(payListener);
		}
	}

	public void removeListener(PayListener payListener) {
		mPayListeners.remove(payListener);
	}

	public void addUrlBuilderParam(UrlBuilder urlBuilder) {
		for (int i = 0; i < mPayImps.size(); i++) {
			PayBase payImp = mPayImps.get(i);
			if (payImp == null)
				continue;
			payImp.addUrlBuilderParam(urlBuilder);
		}
	}

	public void onPayResult(final int errorCode) {
		// Results can arrive on other threads, such as the Alipay worker, so listeners are called
		// on the thread that ran init.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < mPayListeners.size(); i++) {
					PayListener listener = mPayListeners.get(i);
					if (listener != null) {
						listener.onPayResult(errorCode);
					}
				}
			}
		});
	}

	/**
	 * Names are "ali" or "IAP"; returns null when no kept method matches.
	 */
	public PayBase getPayment(String name) {
		for (int i = 0; i < mPayImps.size(); i++) {
			PayBase imp = mPayImps.get(i);
			if (imp == null)
				continue;

			if (imp.getName().equals(name))
				return imp;
		}

		return null;
	}

	public void registPayment(Activity activity, WebView webview) {

		for (int i = 0; i < mPayImps.size(); i++) {
			PayBase imp = mPayImps.get(i);
			if (imp == null)
				continue;

			PayInterface payInterface = imp.getPayInterface(activity);
			// Each bridge is named gamecenter_ plus the method name, for example gamecenter_ali.
			if (payInterface != null)
				webview.addJavascriptInterface(payInterface, "gamecenter_"
						+ imp.getName());
		}
	}

}
