package com.yy.gamesdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds base?key=value&... with the values URL-encoded in UTF-8, in the order they are added.
 */
public class UrlBuilder {

	private final String mBase;
	private final StringBuilder mQuery = new StringBuilder();

	public UrlBuilder(String base) {
		mBase = base;
	}

	public void add(String key, String value) {
		if (mQuery.length() > 0) {
			mQuery.append('&');
		}
		try {
			mQuery.append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void add(String key, int value) {
		add(key, String.valueOf(value));
	}

	public String Build() {
		return mBase + "?" + mQuery;
	}

	/**
	 * The key=value pairs of the map alone, without a base.
	 */
	public static String makeUrl(Map<String, String> params) {
		UrlBuilder builder = new UrlBuilder("");
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.add(param.getKey(), param.getValue());
		}
		return builder.mQuery.toString();
	}
}
