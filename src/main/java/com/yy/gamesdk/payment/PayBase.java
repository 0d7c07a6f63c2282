/*
 * Common base for payment methods. Each subclass sets itself up, names itself, adds URL parameters
 * and supplies a page bridge, while onPayResult forwards results to the single listener given to
 * setListener.
 */
package com.yy.gamesdk.payment;

import android.app.Activity;

import com.yy.gamesdk.utils.UrlBuilder;

public abstract class PayBase {
	private static final String TAG = "PayBase";

	public interface PayListener {
		public void onPayResult(int errorCode);
	}

	private PayListener mListener;

	public abstract boolean init(Activity activity);

	public abstract String getName();

	public abstract void addUrlBuilderParam(UrlBuilder urlBuilder);

	public abstract PayInterface getPayInterface(Activity activity);

	/**
	 * With no listener set, the result is dropped.
	 */
	public void onPayResult(int errorCode) {
		if (mListener != null)
			mListener.onPayResult(errorCode);
	}

	public void setListener(PayListener payListener) {
		mListener = payListener;
	}
}
