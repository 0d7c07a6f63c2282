/* Stand-in for Alipay billing's payment task, written for this SDK: takes no payment and
   always answers "cancelled by the user" (6001) in Alipay's result form. */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String RESULT_UNPAID =
            "resultStatus={6001};memo={the Alipay stand-in takes no payment};result={}";

    public PayTask(Activity activity) {
    }

    /** Answers unpaid for any order. */
    public String pay(String orderInfo) {
        return RESULT_UNPAID;
    }
}
