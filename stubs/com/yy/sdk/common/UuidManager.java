/* Stand-in for the analytics service's device id helper, written for this SDK:
   a random UUID made once and kept in the app's SharedPreferences. */
package com.yy.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class UuidManager {

    private static final String PREFS_NAME = "yyanalyse_standin";
    private static final String KEY_UUID = "uuid";

    private UuidManager() {
    }

    public static synchronized String fetchUUid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = sp.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
