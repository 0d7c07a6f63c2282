/* Stand-in for MM IAP billing's purchase client, written for this SDK: initialises when an app id
   and key are set, takes no payment, and answers every order as unpaid on the main looper. */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public final class Purchase {

    private static final int INIT_OK = 100;
    private static final int INIT_NO_APP_INFO = 110;
    private static final int BILL_NOT_INITIALISED = 410;
    private static final int BILL_UNPAID = 411;

    private static Purchase sInstance;

    private String mAppId;
    private String mAppKey;
    private boolean mInitialised;

    private Purchase() {
    }

    public static synchronized Purchase getInstance() {
        if (sInstance == null) {
            sInstance = new Purchase();
        }
        return sInstance;
    }

    public synchronized void setAppInfo(String appId, String appKey) {
        mAppId = appId;
        mAppKey = appKey;
        mInitialised = false;
    }

    public void init(Context context, final OnPurchaseListener listener) {
        final int code;
        synchronized (this) {
            mInitialised = notEmpty(mAppId) && notEmpty(mAppKey);
            code = mInitialised ? INIT_OK : INIT_NO_APP_INFO;
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitFinish(code);
            }
        });
    }

    /** Answers onBillingFinish with an unpaid code; no order is ever paid. */
    public void order(Context context, String paycode, int count, String extData,
            boolean showUi, final OnPurchaseListener listener) {
        final int code;
        synchronized (this) {
            // Every order gets an unpaid code here, even after a good init, whereas the MM billing
            // SDK's order carries out the purchase and can report a paid order to onBillingFinish;
            // code that needs a paid order cannot be tested against this stub.
            code = mInitialised ? BILL_UNPAID : BILL_NOT_INITIALISED;
        }
        final HashMap<String, String> result = new HashMap<String, String>();
        result.put("paycode", paycode);
        result.put("count", String.valueOf(count));
        result.put("extData", extData);
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingFinish(code, result);
            }
        });
    }

    public static String getReason(int code) {
        switch (code) {
            case INIT_OK:
                return "initialised";
            case INIT_NO_APP_INFO:
                return "app id or app key not set";
            case BILL_NOT_INITIALISED:
                return "billing not initialised";
            case BILL_UNPAID:
                return "the MM stand-in takes no payment";
            default:
                return "unknown code " + code;
        }
    }

    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
