/*
 * Sets up one process-wide Netroid request queue with an on-disk response cache and a file
 * downloader on top of it, and lets other code queue requests or downloads through static calls.
 * init must run before addRequest or addFileDownload, because both use static fields that stay
 * null until then.
 */
package com.yy.gamesdk.net;

import android.content.Context;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Network;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.cache.DiskCache;
import com.duowan.mobile.netroid.stack.HttpStack;
import com.duowan.mobile.netroid.stack.HurlStack;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.yy.gamesdk.utils.util;

import java.io.File;

public class Netroid {

	/**
	 * Sizes are in bytes: 2M is 2,097,152 and 50M is 52,428,800.
	 */
	public class Const {
		/** 内存缓存默认大小，2M */
		public static final int HTTP_MEMORY_CACHE_SIZE = 1024 * 1024 * 2;
		/** 磁盘缓存默认大小，50M */
		public static final int HTTP_DISK_CACHE_SIZE = 1024 * 1024 * 50;
		/** 磁盘缓存目录名称 */
		public static final String HTTP_DISK_CACHE_DIR_NAME = "netroid";
		/** 默认UserAgent */
		public static final String USER_AGENT = "netroid.cn";
	}

	private static RequestQueue mRequestQueue;
	private static FileDownloader mFileDownloader;

	private Netroid() {

	}

	/** 初始化Netroid */
	public static void init() {
		// Returning early makes repeat calls harmless, so the queue and its downloader are built
		// and started only once.
		if (mRequestQueue != null) {
			return;
		}

		Context ctx = util.getGlobalApplicationContext();
		
		HttpStack stack = new HurlStack(Const.USER_AGENT, null);
		Network network = new BasicNetwork(stack, "UTF-8");
		// The cache lives in a netroid folder under the app's cache directory and is capped at
		// HTTP_DISK_CACHE_SIZE.
		mRequestQueue = new RequestQueue(network, 4, new DiskCache(
				new File(ctx.getCacheDir(), Const.HTTP_DISK_CACHE_DIR_NAME),
				Const.HTTP_DISK_CACHE_SIZE));

		mFileDownloader = new FileDownloader(mRequestQueue, 1);

		mRequestQueue.start();
	}

	public static FileDownloader.DownloadController addFileDownload(
			String storeFilePath, String url, Listener<Void> listener) {
		return mFileDownloader.add(storeFilePath, url, listener);
	}

	public static void addRequest(Request request) {
		mRequestQueue.add(request);
	}

}
