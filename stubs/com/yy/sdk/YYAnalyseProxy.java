/* Stand-in for the analytics service's entry point, written for this SDK: one agent per process
   that logs each setting and event with Log.i under the tag "YYAnalyse" as "name: value". */
package com.yy.sdk;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.interf.FlushCallback;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.util.ArrayList;
import java.util.List;

public final class YYAnalyseProxy {

    private static final String TAG = "YYAnalyse";

    private static IAnalyseAgent sAgent;

    private YYAnalyseProxy() {
    }

    /** The process's one agent, made on the first call. */
    public static synchronized IAnalyseAgent getGasInstance(int type, Context context) {
        if (sAgent == null) {
            sAgent = new Agent();
        }
        return sAgent;
    }

    /** Logs settings at once; holds events until the strategy or a flush writes them out. */
    private static final class Agent implements IAnalyseAgent {

        private final List<String> mHeld = new ArrayList<String>();
        private StrategyEnum mStrategy;

        @Override
        public void setProduct(String product) {
            log("setProduct", product);
        }

        @Override
        public void setChannel(String channel) {
            log("setChannel", channel);
        }

        @Override
        public void setHeatbeatInterval(int seconds) {
            log("setHeatbeatInterval", String.valueOf(seconds));
        }

        @Override
        public void setExternalSource(String source) {
            log("setExternalSource", source);
        }

        @Override
        public void setExternalSourceDesc(String sourceDesc) {
            log("setExternalSourceDesc", sourceDesc);
        }

        @Override
        public void setGameCode(String gameCode) {
            log("setGameCode", gameCode);
        }

        @Override
        public synchronized void setDefaultStrategy(StrategyEnum strategy) {
            mStrategy = strategy;
            log("setDefaultStrategy", String.valueOf(strategy));
            if (strategy == StrategyEnum.STRATEGY_OF_IMMEDITALY) {
                writeOut();
            }
        }

        @Override
        public void setPassport(String passport) {
            log("setPassport", passport);
        }

        @Override
        public void setGameServiceZone(String zone) {
            log("setGameServiceZone", zone);
        }

        @Override
        public synchronized void onEvent(Context context, String event, String label,
                ExtraInfo... extra) {
            String value = event;
            if (label != null && label.length() > 0) {
                value = event + " (" + label + ")";
            }
            mHeld.add(value);
            if (mStrategy == StrategyEnum.STRATEGY_OF_IMMEDITALY) {
                writeOut();
            }
        }

        @Override
        public void setWebView(Context context, WebView webView) {
            log("setWebView", webView == null ? "null" : webView.getClass().getName());
        }

        @Override
        public void onPause(Context context) {
            log("onPause", context == null ? "null" : context.getClass().getName());
        }

        @Override
        public void onResume(Context context) {
            log("onResume", context == null ? "null" : context.getClass().getName());
        }

        @Override
        public void flush(FlushCallback callback) {
            synchronized (this) {
                writeOut();
                Log.i(TAG, "flush");
            }
            if (callback != null) {
                callback.onFlushEnd();
            }
        }

        private void writeOut() {
            for (String value : mHeld) {
                log("onEvent", value);
            }
            mHeld.clear();
        }

        private static void log(String name, String value) {
            Log.i(TAG, name + ": " + value);
        }
    }
}
