package com.yy.gamesdk.logic;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.yy.gamesdk.utils.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * While started, watches the SMS inbox and hands a match of the pattern in the newest message to
 * the matcher.
 */
public class SmsObserver extends ContentObserver {

	public interface SmsMatcher {
		void onMatch(Matcher m);
	}

	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

	private final Pattern mPattern;
	private final SmsMatcher mMatcher;
	private boolean mStarted = false;

	public SmsObserver(String pattern, SmsMatcher matcher) {
		// With a main-looper handler, onChange, the inbox query and onMatch all run on the main
		// thread.
		super(new Handler(Looper.getMainLooper()));
		mPattern = Pattern.compile(pattern);
		mMatcher = matcher;
	}

	public void start() {
		if (!mStarted) {
			getResolver().registerContentObserver(SMS_URI, true, this);
			mStarted = true;
		}
	}

	public void stop() {
		if (mStarted) {
			getResolver().unregisterContentObserver(this);
			mStarted = false;
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		// Sorting by date desc puts the newest message in row 0, which is the only row read.
		Cursor cursor = getResolver().query(INBOX_URI, new String[] { "body" }, null, null, "date desc");
		if (cursor == null) {
			return;
		}
		try {
			// An empty inbox gives no first row, so nothing is matched.
			if (cursor.moveToFirst()) {
				Matcher m = mPattern.matcher(cursor.getString(0));
				// find takes the first match anywhere in the body. For example, "(\d{6})" on "code
				// 123456 ok" gives group(1) "123456".
				if (m.find()) {
					// Every change re-reads the newest message, so the same match can be delivered
					// more than once.
					mMatcher.onMatch(m);
				}
			}
		} finally {
			cursor.close();
		}
	}

	private ContentResolver getResolver() {
		return util.getGlobalApplicationContext().getContentResolver();
	}
}
