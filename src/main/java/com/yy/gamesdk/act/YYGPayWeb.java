/*
 * Hosts a payment page in a WebView and reports one result code when the screen closes. The result
 * starts at -1 and is updated from three places: the page's JavaScript bridge, redirect URLs, and
 * the PayManager listener callback. The bridge methods only take effect while the page on show
 * comes from the same host as the pay URL. That host is refreshed each time a page starts loading.
 * Leaving through back, the header button or a redirect rule broadcasts PayResponse with the
 * result before the activity finishes. A registered receiver for PAYMENTRESPONSE does the same
 * from outside.
 */
package com.yy.gamesdk.act;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.payment.Pay;
import com.yy.gamesdk.payment.PayIAP;
import com.yy.gamesdk.payment.PayManager;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.InternalConstans.Broadcast;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.ActivityResizeForInput;

public class YYGPayWeb extends ResActivity implements View.OnClickListener, PayManager.PayListener
{
    private ViewGroup mWebviewLayout;
    private WebView mWebView;
    private String mUrl;
    private ImageButton mBack;

    private static final String TAG = "YYAccount_WebViewDialog";

    static FrameLayout.LayoutParams FILL = 
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * -1 means no result has been reported. A bridge call, a success redirect or a PayManager
     * callback overwrites it before sendPaymentResult sends it.
     */
    private int mPayResult = -1;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The pay URL is used three times: for the first load, for the host check in isPayPage and
        // for reloading after a failed PayManager payment.
        mUrl = getIntent().getStringExtra(Pay.PAY_URL);
        
        mLastIsUnionCancelPage = false;
        
        
        // This must come before setContentView, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View root = inflater.inflate(getLayoutID("yyg_pay_webview"), null);
        setContentView(root);
       
        mWebviewLayout = (ViewGroup)findViewById(getViewID("webviewlayout"));

        
        mWebView = (WebView)findViewById(getViewID("webview"));
        
        TextView title = (TextView)findViewById(getViewID("header_title"));
        title.setText("充值");
        Button rightBtn = (Button)findViewById(getViewID("header_rightbtn"));
        rightBtn.setVisibility(View.INVISIBLE);

        init();
        
        ActivityResizeForInput.assistActivity(this) ;
    }
    
    private  void init() {
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new PayWebViewClient());
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        
        Report.setWebView(mWebView);

        // Page scripts reach these methods under the name "gamecenter". The methods run off the
        // main thread, so work that touches the activity is posted to mHandler, which was created
        // with the activity on the main thread.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void closePage() {
                // Calls made while a page from another host is showing are dropped.
                if (!isPayPage()) return;
                Log.i(TAG, "closePage");
                mHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        onBack();
                    }
                });
            }
            
            @JavascriptInterface
            public void onPayResult(int resultCode) {
                if (!isPayPage()) return;
                // This only records the code. Nothing closes here, and the code is broadcast later
                // when the screen is left.
                mPayResult = resultCode;
            }
            
            @JavascriptInterface
            public void payFor10086(final String paycode, final String extData) {
                if (!isPayPage()) return;
                mHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        // If no payment is registered under "IAP", the call does nothing.
                        PayIAP iap = (PayIAP)PayManager.getInstance().getPayment("IAP");
                        if ( iap != null ) {
                            iap.payWithData(YYGPayWeb.this, paycode, extData);
                        }
                    }
                });
            }
        }, "gamecenter");
        
        PayManager.getInstance().registPayment(this, mWebView);
        // This receiver stays registered until onDestroy unregisters it.
        registPaymentReceiver();
        mBack = (ImageButton)findViewById(getViewID("header_back"));
        mBack.setOnClickListener(this);
        
        mProgressBar = (LinearLayout)findViewById(getViewID("pay_loading_progressbar"));
        mProgressBar.setVisibility(View.VISIBLE);
    }
    
    /** The bridges answer only while the page on show comes from the pay URL's host. */
    public boolean isPayPage() {
        // This is false before the first page has started loading, because mPageHost is still
        // null. For example, if the pay URL's host is a and the page on show was loaded from host
        // b, the hosts differ and it returns false.
        return mPageHost != null && mPageHost.equals(Uri.parse(mUrl).getHost());
    }

    protected void onBack() {
        Log.i(TAG, "onBack");
        // Goes through onBackPressed so that the result broadcast is always sent before the
        // activity closes.
        mProgressBar.setVisibility(View.GONE);
        onBackPressed();
    }

    public void onResume() {

        super.onResume();
        // The listener is added on each resume and removed only in onDestroy.
        PayManager.getInstance().addListener(this);
    }
    
    public void onDestroy() {
        super.onDestroy();
        PayManager.getInstance().removeListener(this);
        unregistPaymentReceiver();
    }
    
    public void onBackPressed() {
        
        // Broadcast first, because super.onBackPressed finishes the activity.
        sendPaymentResult();

        super.onBackPressed();
    }
    
    /**
     * Sent through the application context, so it does not depend on this activity still being
     * alive.
     */
    private void sendPaymentResult() {
        
        Intent intent = new Intent();
        intent.setAction(Broadcast.PayResponse);
        intent.putExtra(InternalConstans.ERROR_CODE, mPayResult);
        util.getGlobalApplicationContext().sendBroadcast(intent);
        
    }
    
    public void onDetachedFromWindow() {
        
        super.onDetachedFromWindow();
        try {
            if (mWebviewLayout != null) {
                // The view is detached from its parent before destroy. Any exception during
                // teardown is swallowed.
                mWebviewLayout.removeView(mWebView);
            }
            if (null != mWebView) {
                mWebView.stopLoading();
                mWebView.destroy();
            }
        } 
        catch (Exception e) {
            
        }
    }
    
    @Override
    public void onClick(View v) {
        if ( v.getId() == mBack.getId() ) {
            // Disabling the button stops a second tap from running onBack and broadcasting again.
            v.setEnabled(false);
            onBack();
        }
    }

    private LinearLayout mProgressBar;
    /**
     * Set once the confirm page finishes loading, and read on the next navigation.
     */
    private boolean mLastIsUnionCancelPage = false;
    /**
     * Marked volatile because it is written on the main thread in onPageStarted and read from
     * bridge threads through isPayPage.
     */
    private volatile String mPageHost;
    /**
     * Tracks the payment result and the loading state of the pay pages.
     */
    private class PayWebViewClient extends WebViewClient {
      
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            Log.d(TAG, "Redirect URL: " + url);
            // A success URL marks the payment successful but does not close the page.
            if ( url.contains("success.do") ) {
                mPayResult = 0;
            }
            // After the UnionPay confirm page, anything but the order confirmation closes the page
            if ( mLastIsUnionCancelPage && !(url.contains("waphigh.bypay.cn") && url.contains("sureOrder.ac")) ) {
                // Closing through onBackPressed broadcasts the result. Returning true stops the
                // WebView from loading the URL.
                onBackPressed();
                return true;
            } 
            else {
                // Any other navigation clears the flag, so only the navigation right after the
                // confirm page is checked.
                mLastIsUnionCancelPage = false;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted URL: " + url);
            // Recording the host at page start keeps the bridge gate in step with each navigation
            // and redirect.
            mPageHost = Uri.parse(url).getHost();

            super.onPageStarted(view, url, favicon);
            
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished URL: " + url);
            super.onPageFinished(view, url);
            // The next navigation will be checked by the rule in shouldOverrideUrlLoading.
            if ( url.contains("waphigh.bypay.cn") && url.contains("toConfirm.ac") ) {
                mLastIsUnionCancelPage = true;
            }
            mProgressBar.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * A code of 0 records success and closes the screen. Any other code reloads the pay URL so the
     * user can try again.
     */
    public void onPayResult(int errorCode) {
        if ( 0 == errorCode ) {
            mPayResult = 0;
            onBack();
        } else {
            mWebView.loadUrl(mUrl);
        }
        
    }
    
    BroadcastReceiver paymentNotify = new BroadcastReceiver() { 
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Sends the current result and finishes without going through onBackPressed, so the
            // result is sent once on this path.
            if ( intent.getAction().equals(PAYMENTRESPONSE) ) {
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                     // Close Activity
                        sendPaymentResult();
                        YYGPayWeb.this.finish();
                    }
                }).start();
                
            }
        }
     };

     private boolean registPaymentReceiver() { 
         IntentFilter intentFilter = new IntentFilter(PAYMENTRESPONSE); 
         // Because a broadcast permission is passed, only senders holding that permission can
         // deliver this action.
         util.getGlobalApplicationContext().registerReceiver(paymentNotify, intentFilter,
                 util.getBroadcastPermission(), null);
         return true; 
     }
     
     private void unregistPaymentReceiver() { 
         util.getGlobalApplicationContext().unregisterReceiver(paymentNotify);
     }
 
     
     /**
      * This is the action matched by paymentNotify and by the filter in registPaymentReceiver.
      */
     public static final String PAYMENTRESPONSE = "com.com.yy.gamesdk.act.YYGPayWeb.payment";
}
