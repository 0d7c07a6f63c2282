/*
 * Second step of phone registration: the user enters the SMS code and a password, and UdbManager
 * registers the account. An SmsObserver watches incoming messages against UdbManager's pattern and
 * fills in the code automatically. A 90-second countdown thread keeps the resend button disabled,
 * updating it through a main-thread Handler. On success YYGLogin is opened with the number and
 * password and the flag FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.yy.gamesdk.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.gamesdk.logic.SmsObserver;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.util;

import java.util.regex.Matcher;

public class YYGRegistPwd extends ResActivity implements View.OnClickListener, SmsObserver.SmsMatcher
{
    public static final String TAG = "YYGRegistPwd";
    /**
     * Length of the resend delay, in seconds.
     */
    private static final int ACEFFECTIVETIME = 90;
    private ImageButton backBtn;
    private Button commitBtn;
    private Button getacBtn;
    private String phoneNo;
    private EditText acEdt;
    private EditText pwdEdt;
    private Thread timerThread;
    private SmsObserver mSmsObserver;

    
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The observer is created here but only started in onResume, which runs after onCreate.
        mSmsObserver = new SmsObserver(UdbManager.getInstance().getPwdRegPattern(), this);
        phoneNo = getIntent().getStringExtra(InternalConstans.PHONE);
        // With no number the screen finishes without building views. The observer is still stopped
        // in onDestroy.
        if ( phoneNo == null || phoneNo.length()==0 ) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            initViews();
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (  mSmsObserver != null ) {
            mSmsObserver.stop();
        }
    }

    /**
     * A value of 0 or more shows that many seconds left and keeps the button disabled. A value of
     * -1 restores the label and enables it. Because the handler belongs to the main thread, the
     * countdown thread never touches views directly.
     */
    Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            if(msg.what>=0)
            {
                getacBtn.setText(msg.what+"秒后重新获取");
                getacBtn.setEnabled(false);
            }
            else if(msg.what==-1)
            {
                getacBtn.setText("获取验证码");
                getacBtn.setEnabled(true);
            }
            
        };
    }; 
    
    // Counts down the resend delay once per second, then re-enables the button
    Runnable actimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: it sends 90 at once, then 89 down to 0, one each second, then -1. That is 92
            // messages over about 90 seconds. An interrupt during sleep breaks out early, and -1
            // is still sent, so the button is always re-enabled.
            int msgcount=ACEFFECTIVETIME;
            Message msgBegin = new Message();
            msgBegin.what = msgcount;
            handler.sendMessage(msgBegin);
            while(true)
            {
                msgcount--;
                if(msgcount>=0)
                {
                    try {
                        Thread.sleep(1000);
                        Message msg = new Message();
                        msg.what = msgcount;
                        handler.sendMessage(msg);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                else{
                    break;
                }
            }
            Message msgEnd = new Message();
            msgEnd.what = -1;
            handler.sendMessage(msgEnd);
        }
    };

    public void onMatch(Matcher match) {
        if ( match != null ) {
            // Only a match with at least one group is passed to getPwdRegCode to pull out the
            // code.
            if ( match.groupCount() > 0 ) {
                String code = UdbManager.getInstance().getPwdRegCode(match);
                if ( code != null && code.length() > 0 ) {
                    acEdt.setText(code);
                    // After the first non-empty code the observer is stopped and dropped. getAC
                    // then builds a new one if another code is requested.
                    mSmsObserver.stop();
                    mSmsObserver = null;
                }
            }
        }
    };

    void initViews()
    {
        setContentView(getLayoutID("yyg_enterpwd"));
        backBtn = (ImageButton)findViewById(getViewID("header_back"));
        backBtn.setOnClickListener(this);
        TextView title = (TextView)findViewById(getViewID("header_title"));
        title.setText(getResources().getString(getStringID("yyg_phoneno_regist")));
        Button rightBtn = (Button)findViewById(getViewID("header_rightbtn"));
        rightBtn.setVisibility(View.INVISIBLE);
        commitBtn = (Button)findViewById(getViewID("ok"));
        commitBtn.setOnClickListener(this);
        
        TextView phoneView = (TextView)findViewById(getViewID("phoneno"));
        phoneView.setText(phoneNo);
        
        acEdt = (EditText)findViewById(getViewID("ac"));
        // A numeric keyboard is used for the code field.
        acEdt.setInputType(InputType.TYPE_CLASS_NUMBER);
        pwdEdt = (EditText)findViewById(getViewID("pwd"));
        
        getacBtn = (Button)findViewById(getViewID("getac"));
        getacBtn.setOnClickListener(this);
        
        // The countdown starts at once, because the previous screen has just sent an SMS.
        timerThread = new Thread(actimeRunnable);
        timerThread.start();
        
        
    }

    public void onClick(View v) {
        if ( v.getId() == backBtn.getId() ) {
            onBack();
        }
        else if ( v.getId() == getacBtn.getId() ) {
            getAC();
        }
        else if ( v.getId() == commitBtn.getId() ) {
            commit();
        }
    }

    private void onBack() {
        if ( timerThread != null ) {
            // Interrupting ends the countdown thread early instead of letting it run on after
            // finish.
            timerThread.interrupt();
        }
        finish();
    }
    
    private void getAC() {
        getacBtn.setText("正在发送...");
        final AlertDialog progressDlg = util.showProgressDlg(
                this, "正在发送短信，请稍等...", false);
        progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The label is restored only when no countdown is running. Otherwise the countdown
                // messages set the label.
                if ( timerThread == null || !timerThread.isAlive() ) {
                    getacBtn.setText("获取验证码");
                }
                
            }
        });
        
        // The observer is recreated if autofill stopped and dropped it.
        if ( mSmsObserver == null ) {
            mSmsObserver = new SmsObserver(UdbManager.getInstance().getPwdRegPattern(), this);
        }
        mSmsObserver.start();
        UdbManager.getInstance().sendSmsForReg(
                this, 
                phoneNo, 
                new UdbManager.UdbListener() {
                    public void onCancel() {}
                    public void onResult(int errorCode, Bundle info) {
                        progressDlg.dismiss();
                        if ( 0 == errorCode ) {
                            // The countdown starts only after the server accepts the request, not
                            // when the button is tapped.
                            timerThread = new Thread(actimeRunnable);
                            timerThread.start();
                            util.toast_short("发送改密短信成功，请查收");
                        }
                        else {
                            if ( timerThread != null ) {
                                // Interrupting any running countdown makes it send -1, which
                                // re-enables the button for a retry.
                                timerThread.interrupt();
                            }
                            String errorMsg = info.getString("errDetail");
                            util.toast_short("发送改密短信失败：" + errorMsg);
                        }
                    }
                
                }
        );
        
       
    }

    /**
     * Validates the code first, then the password, and toasts for whichever is empty. It returns 0
     * on every path, so the return value carries no outcome.
     */
    private int commit() {
        final String acNoStr = acEdt.getText().toString();
        if ( acNoStr.length() == 0 ) {
            util.toast_long("请输入验证码");

            return 0;
        }
        Log.i(TAG, "commit");
        final String pwdStr = pwdEdt.getText().toString();
        if ( pwdStr.length() == 0 ) {
            util.toast_long("请输入密码");

            return 0;
        }
        
        
        final AlertDialog progress_dialog = util.showProgressDlg(
                this, "正在处理，请稍等...", false);
        
        UdbManager.getInstance().doSmsForReg(
                this, 
                phoneNo,
                acNoStr,
                pwdStr,
                new UdbManager.UdbListener() {
                    public void onCancel() {}
                    public void onResult(int errorCode, Bundle info) {
                        progress_dialog.dismiss();
                        if ( errorCode == 0 ) {
                            Intent in = new Intent(YYGRegistPwd.this, YYGLogin.class);
                            in.putExtra(InternalConstans.USERNAME, YYGRegistPwd.this.phoneNo);
                            in.putExtra(InternalConstans.PASSWORD, pwdStr);
                            // If YYGLogin is already in the task, the activities above it are
                            // cleared, which removes the registration screens.
                            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(in);
                            Toast.makeText(YYGRegistPwd.this, "注册成功", Toast.LENGTH_SHORT).show();
                        } else {
                            String errorMsg = info.getString("errDetail");
                            // The log also records the numeric "errCode", which the toast does not
                            // show.
                            Log.i(TAG, "注册失败：" + errorMsg + "，errcode="+info.getInt("errCode"));
                            Toast.makeText(YYGRegistPwd.this, "注册失败：" + errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                
                }
        );

        return 0;
    }
    protected void onResume() {
        super.onResume();
        // The observer is restarted on each resume unless autofill has already consumed it.
        if(mSmsObserver!=null)
        {
            mSmsObserver.start();
        }
    }
    protected void onPause() {
        super.onPause();

    }
    protected void onDestroy() {
        super.onDestroy();
        // The countdown thread and the SMS observer both end with the activity.
        if ( timerThread != null ) {
            timerThread.interrupt();
        }
        if(mSmsObserver!=null)
        {
            mSmsObserver.stop();
        }

    }
}
