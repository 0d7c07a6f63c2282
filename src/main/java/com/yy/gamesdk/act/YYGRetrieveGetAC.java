/*
 * Collects a phone number and asks UdbManager to send a password-change SMS to it; on success it
 * opens YYGRetrievePwd with that number, and on failure it shows the error detail from the result
 * bundle. onCreate builds the views through initViews and prefills the number when
 * util.getTelephoneNumber returns non-empty text. onClick routes the back button, the request
 * button and the web-recovery link by comparing view ids. The web link opens a browser and then
 * finishes this activity.
 */
package com.yy.gamesdk.act;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.util;

/**
 * First step of password recovery: asks for the phone number and requests the SMS code.
 */
public class YYGRetrieveGetAC extends ResActivity implements View.OnClickListener {
	public static final String TAG = "YYGRetrieveGetAC";

	private Button getacBtn;
	private ImageButton backBtn;
	private TextView otherRegist;
	private EditText phoneEdt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}//--end onCreate()

	//---------------------------------------------------------------------------------
	/**
	 * Sets up the layout and the views.
	 */
	void initViews() {
		// Resources are resolved by name through the inherited getLayoutID, getViewID and
		// getStringID helpers, so these names must match the ids in the layout.
		setContentView(getLayoutID("yyg_getac"));

		backBtn = (ImageButton)findViewById(getViewID("header_back"));
		backBtn.setOnClickListener(this);

		TextView title = (TextView)findViewById(getViewID("header_title"));
		title.setText(getResources().getString(getStringID("yyg_retrieve_password")));
		
		Button rightBtn = (Button)findViewById(getViewID("header_rightbtn"));
		// INVISIBLE rather than GONE keeps the button's space in the header, so the title stays
		// where it would be with the button shown.
		rightBtn.setVisibility(View.INVISIBLE);
		
		getacBtn = (Button)findViewById(getViewID("getac"));
		getacBtn.setOnClickListener(this);
		
		otherRegist = (TextView)findViewById(getViewID("otherregist"));
		otherRegist.setOnClickListener(this);
		
		phoneEdt = (EditText)findViewById(getViewID("phone"));
		
		// prefill the device's own phone number if known
		String tel = util.getTelephoneNumber();
		if (tel != null && tel.length() > 0) {
			phoneEdt.setText(tel);
		}
	}//--end initViews()

	//---------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Views are told apart by id; a click from any other view does nothing.
		if (v.getId() == backBtn.getId()) {
			onBack();
		}
		else if (v.getId() == getacBtn.getId()) {
			getAC();
		}
		else if (v.getId() == otherRegist.getId()) {
			openWeb();
		}
	}//--end  onClick(View v)
	
	//---------------------------------------------------------------------------------
	/**
	 * Opens the web password recovery page in the browser.
	 */
	private void openWeb() {
		String pwdUrl = "https://accounts.example/account/forgetPassword2.do";
		Uri uri = Uri.parse(pwdUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		
		startActivity(intent);
		
		// Finishing after startActivity means this screen is no longer on the back stack when the
		// user leaves the browser.
		onBack();
	}
	
	//---------------------------------------------------------------------------------
	private void onBack() {
		this.finish();
	}
	
	//---------------------------------------------------------------------------------
	/**
	 * Requests the password change SMS for the entered phone number.
	 */
	private void getAC() {
		final String phoneNo = phoneEdt.getText().toString();
		Log.i(TAG, "getAC, phoneNo=" + phoneNo);
		// Only emptiness is checked; any other text, spaces included, is sent unchanged.
		if (phoneNo.length() == 0) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801", Toast.LENGTH_SHORT).show();
			phoneEdt.requestFocus();
			return;
		}

		final AlertDialog progressDlg = util.showProgressDlg(this, "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u7a0d\u7b49...", false);
		
		// An errorCode of 0 means the SMS was sent; phoneNo is final so the callback can pass it
		// on.
		UdbManager.getInstance().sendSmsForChgPwd(this, phoneNo, new UdbManager.UdbListener() {
			@Override
			public void onResult(int errorCode, Bundle info) {
				progressDlg.dismiss();
				if (errorCode == 0) {
					Intent in = new Intent(YYGRetrieveGetAC.this, YYGRetrievePwd.class);
					// YYGRetrievePwd reads the number from this extra and closes at once if it is
					// missing or empty; this activity is not finished, so it stays beneath the
					// next screen.
					in.putExtra(InternalConstans.PHONE, phoneNo);
					startActivity(in);
					Toast.makeText(YYGRetrieveGetAC.this, "\u53d1\u9001\u6539\u5bc6\u77ed\u4fe1\u6210\u529f\uff0c\u8bf7\u67e5\u6536", Toast.LENGTH_SHORT).show();
				}
				else {
					// Bundle.getString returns null for a missing key, which string concatenation
					// turns into the text "null" in the toast.
					String errorMsg = info.getString("errDetail");
					Toast.makeText(YYGRetrieveGetAC.this, "\u53d1\u9001\u6539\u5bc6\u77ed\u4fe1\u5931\u8d25\uff1a" + errorMsg, 
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}//--end getAC() 

}//--end class YYGRetrieveGetAC
