/* Stand-in for the analytics service's agent interface, written for this SDK:
   the settings and events the SDK's Report class sends. */
package com.yy.sdk.report.interf;

import android.content.Context;
import android.webkit.WebView;

import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.StrategyEnum;

public interface IAnalyseAgent {

    void setProduct(String product);

    void setChannel(String channel);

    void setHeatbeatInterval(int seconds);

    void setExternalSource(String source);

    void setExternalSourceDesc(String sourceDesc);

    void setGameCode(String gameCode);

    void setDefaultStrategy(StrategyEnum strategy);

    void setPassport(String passport);

    void setGameServiceZone(String zone);

    void onEvent(Context context, String event, String label, ExtraInfo... extra);

    void setWebView(Context context, WebView webView);

    void onPause(Context context);

    void onResume(Context context);

    void flush(FlushCallback callback);
}
