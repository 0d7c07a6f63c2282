/*
 * Callback that init, login, pay and exitSDK answer through, with a code.
 */
package com.yy.gamesdk.callbacks;

public interface YYGameSDKCallback<T> {
	void callback(int code, T result);
}
