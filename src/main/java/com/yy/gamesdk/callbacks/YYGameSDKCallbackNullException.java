package com.yy.gamesdk.callbacks;

/**
 * Thrown when the game passes no callback.
 */
public class YYGameSDKCallbackNullException extends Exception {
	private static final long serialVersionUID = 1L;

	public YYGameSDKCallbackNullException() {
		super("callback must not be null");
	}
}
