/*
 * Second screen of password recovery: it takes the phone number from the Intent, lets the user
 * request the SMS again, watches incoming SMS for the code, and submits the code and new password
 * through UdbManager.doSmsForChgPwd. A background countdown thread posts one Message per second to
 * a Handler, whose what field carries the remaining seconds or -1 at the end, and this drives the
 * resend button's label and enabled state. An SmsObserver built from UdbManager's password-change
 * pattern calls onMatch, which writes the code into the input field and then stops and drops the
 * observer. On success it opens YYGLogin with the number and the new password.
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

/**
 * Second step of password recovery: enters the SMS code and the new password.
 */

public class YYGRetrievePwd extends ResActivity implements View.OnClickListener,
		SmsObserver.SmsMatcher
{
	public static final String TAG = "YYGRetrievePwd";
	
	private String  phoneNo;
	private EditText acEdt;
	private EditText pwdEdt;
	private Button getacBtn;
	private Button commitBtn;
	private ImageButton backBtn;
	
	// countdown length of the resend button, in seconds
	private final static int ACEFFECTIVETIME = 90;
	
	/**
	 * Set to null once a code has been filled in; getAC creates a new one for a later request.
	 */
	private SmsObserver mSmsObserver = null;

	//---------------------------------------------------------------------------------
	/**
	 * Fills in the verification code taken from an incoming SMS.
	 */
	@Override
	public void onMatch(Matcher matcher) {
		// groupCount only confirms the pattern captured something; pulling the code out of the
		// match is left to UdbManager.
		if (matcher != null && matcher.groupCount() > 0) {
			String code = UdbManager.getInstance().getPwdChangeCode(matcher);
			if (code != null && code.length() > 0) {
				acEdt.setText(code);
				// Stopping and nulling after the first code keeps later SMS from overwriting the
				// field; onResume then skips starting it.
				mSmsObserver.stop();
				mSmsObserver = null;
			}
		}
	}//--end onMatch()

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The observer is only built here; it starts receiving in onResume.
		mSmsObserver = new SmsObserver(UdbManager.getInstance().getPwdChangePattern(), this);
		
		phoneNo = this.getIntent().getStringExtra(InternalConstans.PHONE);
		// Without a number there is nothing to send the SMS to, so the screen closes and initViews
		// is skipped, leaving the view fields null.
		if (phoneNo == null || phoneNo.length() == 0) {
			Toast.makeText(this, "\u624b\u673a\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
			this.finish();
		}
		else {
			initViews();
		}
	}//--end onCreate()

	//---------------------------------------------------------------------------------
	/**
	 * Sets up the layout and the views and starts the resend countdown.
	 */
	void initViews() {
		setContentView(getLayoutID("yyg_enterpwd"));

		backBtn = (ImageButton)findViewById(getViewID("header_back"));
		backBtn.setOnClickListener(this);

		TextView title = (TextView)findViewById(getViewID("header_title"));
		title.setText(getResources().getString(getStringID("yyg_retrieve_password")));
		
		Button rightBtn = (Button)findViewById(getViewID("header_rightbtn"));
		rightBtn.setVisibility(View.INVISIBLE);
		
		commitBtn = (Button)findViewById(getViewID("ok"));
		commitBtn.setOnClickListener(this);
		
		TextView phoneView = (TextView)findViewById(getViewID("phoneno"));
		phoneView.setText(phoneNo);
		
		acEdt = (EditText)findViewById(getViewID("ac"));
		// Brings up a numeric keyboard for the code; text set by onMatch bypasses the keyboard.
		acEdt.setInputType(InputType.TYPE_CLASS_NUMBER);
		pwdEdt = (EditText)findViewById(getViewID("pwd"));
		
		getacBtn = (Button)findViewById(getViewID("getac"));
		getacBtn.setOnClickListener(this);
		
		// The previous screen has just sent the SMS, so the countdown starts at once and the
		// resend button stays disabled for 90 seconds.
		timerThread = new Thread(actimeRunnable);
		timerThread.start();
	}//--end initViews()

	//---------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		if (v.getId() == backBtn.getId()) {
			onBack();
		}
		else if (v.getId() == getacBtn.getId()) {
			getAC();
		}
		else if (v.getId() == commitBtn.getId()) {
			commit();
		}
	}//--end  onClick(View v) 

	//---------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity; the SMS observer is stopped here, and
		// onDestroy interrupts the countdown.
		super.onBackPressed();
		
		if (mSmsObserver != null) {
			mSmsObserver.stop();
		}
	}


	//---------------------------------------------------------------------------------
	private void onBack() {
		// The interrupt makes Thread.sleep throw, which breaks the loop and still posts the -1
		// message.
		if (timerThread != null) timerThread.interrupt();
		
		this.finish();
	}

	//---------------------------------------------------------------------------------
	/**
	 * Countdown thread for the resend button.
	 */
	private Thread timerThread;
	
	Runnable actimeRunnable = new Runnable() {
		@Override
		public void run() {
			int countSec = ACEFFECTIVETIME;

			Message msgBegin = new Message();
			// The first message goes out before any sleep, so the label shows 90 at once. After
			// that each second posts 89 down to 0, and then -1.
			msgBegin.what = countSec;
			handler.sendMessage(msgBegin);

			// Pre-decrement: starting from 90 the body runs with 89, 88 … 0, and the loop stops
			// when countSec would become -1.
			while (--countSec >= 0) {
				try {
					Thread.sleep(1000);

					Message msg = new Message();
					msg.what = countSec;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					// break rather than return, so the final -1 message below is still sent.
					e.printStackTrace();
					break;
				}
			}//--end while()

			Message msgEnd = new Message();
			msgEnd.what = -1;   // -1 means the countdown is over
			handler.sendMessage(msgEnd);
		}
	};

	//---------------------------------------------------------------------------------
	/**
	 * Updates the resend button on the UI thread from the countdown messages.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Any value 0 or above shows the remaining seconds and disables the button; only -1
			// restores the default label and enables it again.
			if (msg.what >= 0) {
				getacBtn.setText(msg.what + "\u79d2\u540e\u91cd\u65b0\u83b7\u53d6");
				getacBtn.setEnabled(false);
			} else if (msg.what == -1) {
				getacBtn.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
				getacBtn.setEnabled(true);
			}
		}
	};

	//---------------------------------------------------------------------------------
	/**
	 * Requests the password change SMS again.
	 */
	private void getAC() {
		// The label changes at once; the dismiss listener below restores it only when no countdown
		// thread is alive, since a running countdown sets the label itself.
		getacBtn.setText("\u6b63\u5728\u53d1\u9001...");

		final AlertDialog progressDlg = util.showProgressDlg(this, "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u7a0d\u7b49...", false);
		progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (timerThread == null || !timerThread.isAlive()) {
					getacBtn.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
				}
			}
		});
		
		// watch incoming SMS for the verification code
		if (mSmsObserver == null) {
			mSmsObserver = new SmsObserver(UdbManager.getInstance().getPwdChangePattern(), this);
		}
		mSmsObserver.start();
		
		UdbManager.getInstance().sendSmsForChgPwd(this, phoneNo, new UdbManager.UdbListener() {
			@Override
			public void onResult(int errorCode, Bundle info) {
				progressDlg.dismiss();
				if (errorCode == 0) {
					// Each successful send starts a fresh countdown thread from 90 seconds.
					timerThread = new Thread(actimeRunnable);
					timerThread.start();
					util.toast_short("\u53d1\u9001\u6539\u5bc6\u77ed\u4fe1\u6210\u529f\uff0c\u8bf7\u67e5\u6536");
				}
				else {
					// Interrupting a running countdown ends it with the -1 message, which enables
					// the button so the user can try again.
					if (timerThread != null) timerThread.interrupt();
					String errorMsg = info.getString("errDetail");
					util.toast_short("\u53d1\u9001\u6539\u5bc6\u77ed\u4fe1\u5931\u8d25\uff1a" + errorMsg);
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}//--end getAC() 

	//---------------------------------------------------------------------------------
	/**
	 * Submits the verification code and the new password.
	 */
	private int commit() {
		String acNoStr = acEdt.getText().toString();
		// Only emptiness is checked for the code and the password; no length or format rule is
		// applied here.
		if (acNoStr.length() == 0) {
			util.toast_long("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
			return 0;
		}
		Log.i(TAG, "commit");
		
		final String pwdStr = pwdEdt.getText().toString();
		if (pwdStr.length() == 0) {
			util.toast_long("\u8bf7\u8f93\u5165\u5bc6\u7801");
			return 0;
		}
		
		final AlertDialog progress_dialog = util.showProgressDlg(this, "\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u7a0d\u7b49...", false);
		
		// pwdStr is final so the success callback can hand the new password to the login screen.
		UdbManager.getInstance().doSmsForChgPwd(this, phoneNo, acNoStr, pwdStr, new UdbManager.UdbListener() {
			@Override
			public void onResult(int errorCode, Bundle info) {
				progress_dialog.dismiss();
				if (errorCode == 0) {
					Toast.makeText(YYGRetrievePwd.this, "\u4fee\u6539\u5bc6\u7801\u6210\u529f", Toast.LENGTH_SHORT).show();
					Intent in = new Intent(YYGRetrievePwd.this, YYGLogin.class);
					in.putExtra(InternalConstans.USERNAME, phoneNo);
					in.putExtra(InternalConstans.PASSWORD, pwdStr);
					// With FLAG_ACTIVITY_CLEAR_TOP, if YYGLogin is already in the task, every
					// activity above it is closed, including both recovery screens.
					in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					YYGRetrievePwd.this.startActivity(in);
				}
				else {
					String errorMsg = info.getString("errDetail");
					int errCode = info.getInt("errCode");
					Log.i(TAG, "\u4fee\u6539\u5bc6\u7801\u5931\u8d25\uff1a" + errorMsg + "\uff0cerrcode=" + errCode);
					Toast.makeText(YYGRetrievePwd.this, "\u4fee\u6539\u5bc6\u7801\u5931\u8d25\uff1a" + errorMsg, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel() {
			}
		});
		
		// The result is always 0, and onClick ignores it.
		return 0;
	}//--end commit()

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mSmsObserver != null) {
			// Starts listening each time the screen comes to the front, unless onMatch has already
			// dropped the observer.
			mSmsObserver.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the countdown thread so it stops posting messages once the activity is gone.
		if (timerThread != null) timerThread.interrupt();
		
		if (mSmsObserver != null) {
			mSmsObserver.stop();
		}
	}

}//--end class YYGRetrievePwd
