/*
 * Finds a channel id and description for the running app. It first reads an XML file served by the
 * app's own content provider, and falls back to values stored in the SharedPreferences from util.
 * Only a successful parse is kept in the static field, so a failed read is tried again on the next
 * call. A non-empty value found in the file is written to preferences, so later calls still return
 * it after the file is gone.
 */
package com.yy.gamesdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ShareFileTool {

    private static final String CHANNEL_TAG = "channelid";
    private static final String CHANNELDESC_TAG = "channeldesc";
    public static final String SHARED_FILE = "yygamesdksharedata.mp3";
    public static final String PROVIDER_EXT = ".yygamesdkprovider";
    private static SdkSharedDataParser sSharedData = null;

    /**
     * Returns null when context is null, or when the provider or file is missing, unreadable or
     * not well-formed.
     */
    private static SdkSharedDataParser getSharedData(Context context) {
        if (context == null)
            return null;
        String providerUri = "content://" + context.getPackageName() + PROVIDER_EXT + "/" + SHARED_FILE;
        Uri uri = Uri.parse(providerUri);
        ContentResolver resolver = context.getContentResolver();
        try {
            AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r");
            if(afd == null)
                return null;
            InputStream is = afd.createInputStream();
            SdkSharedDataParser parser = new SdkSharedDataParser(is);
            // A failed parse returns null rather than a parser with partial entries, which keeps
            // sSharedData null.
            return parser.parsed ? parser : null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static String getChannel(Context context) {
        String channelID = null;
        if (sSharedData == null) {
            sSharedData = getSharedData(context);
        }
        if (sSharedData != null) {
           channelID = sSharedData.getString(CHANNEL_TAG);
        }
        // When preferences are unavailable, the file value is returned as it is, which may be
        // null.
        SharedPreferences sp = util.getSharedPreferences();
        if (sp != null) {
            // An empty string counts as missing, so a blank entry in the file never overwrites a
            // stored value. If neither source has a value, "" is returned.
            if(channelID!=null&&channelID.length()!=0)
            {
                // commit writes synchronously, so the value is stored before this method returns.
                sp.edit().putString(CHANNEL_TAG, channelID).commit();
            }else{
                channelID = sp.getString(CHANNEL_TAG, "");
            }
        }
        return channelID;
    }

    /**
     * Same lookup, caching and fallback as getChannel, for the channeldesc key.
     */
    public static String getChannelDesc(Context context) {
        String channelDesc = null;
        if (sSharedData == null) {
            sSharedData = getSharedData(context);
        }
        if (sSharedData != null) {
            channelDesc = sSharedData.getString(CHANNELDESC_TAG);
        }
        SharedPreferences sp = util.getSharedPreferences();
        if (sp != null) {
            if(channelDesc!=null&&channelDesc.length()!=0)
            {
                sp.edit().putString(CHANNELDESC_TAG, channelDesc).commit();
            }else{
                channelDesc = sp.getString(CHANNELDESC_TAG, "");
            }
        }
        return channelDesc;
    }

}
