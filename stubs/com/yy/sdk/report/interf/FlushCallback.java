/* Stand-in for the analytics service's flush callback, written for this SDK:
   told when IAnalyseAgent.flush has written out the held events. */
package com.yy.sdk.report.interf;

public interface FlushCallback {

    void onFlushEnd();
}
