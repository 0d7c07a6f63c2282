/*
 * First step of registering by phone number. It pre-fills the number field from the device's own
 * number when one is known and sends a registration SMS through UdbManager. On success it opens
 * YYGRegistPwd, passing the number under InternalConstans.PHONE.
 */
package com.yy.gamesdk.act;

import android.app.AlertDialog;
import android.content.Intent;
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

public class YYGRegistGetAC extends ResActivity implements View.OnClickListener
{
    private ImageButton backBtn;
    private Button getacBtn;
    private EditText phoneEdt;


    public static final String TAG = "YYGRegistGetAC";


    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        initViews();
    }
    /**
     * The header is reused from a shared layout. The right button and the alternative-registration
     * link are hidden so that only back and "get code" act.
     */
    void initViews()
    {
        setContentView(getLayoutID("yyg_getac"));
        backBtn = (ImageButton)findViewById(getViewID("header_back"));
        backBtn.setOnClickListener(this);
        TextView title = (TextView)findViewById(getViewID("header_title"));
        title.setText(getResources().getString(getStringID("yyg_phoneno_regist")));
        Button rightBtn = (Button)findViewById(getViewID("header_rightbtn"));
        rightBtn.setVisibility(View.INVISIBLE);
        getacBtn= (Button)findViewById(getViewID("getac"));
        getacBtn.setOnClickListener(this);
        TextView otherRegist = (TextView)findViewById(getViewID("otherregist"));
        otherRegist.setVisibility(View.INVISIBLE);
        phoneEdt = (EditText)findViewById(getViewID("phone"));
        String tel = util.getTelephoneNumber();
        // The field is left empty when the device number is null or empty.
        if ( tel != null && tel.length()> 0 ) {
            phoneEdt.setText(tel);
        }
    }
    
    public void onClick(View v) {
        if( v.getId() == backBtn.getId() ) {
            onBack();
        }
        else if( v.getId() == getacBtn.getId() )
        {
            getAC();
        }
    }

    private void onBack()
    {
        // Finishing returns to the previous screen and sends no request.
        finish();
    }


    
    private void getAC()
    {
        // Only an empty field is rejected. The text is otherwise sent as typed, with no trimming
        // or format check.
        final String phoneNoStr = phoneEdt.getText().toString();
        Log.i(TAG, "getAC, phoneNo="+phoneNoStr);
        
        if( phoneNoStr.length()==0 )
        {

            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            phoneEdt.requestFocus();
            return;
        }
        final AlertDialog progressDlg = util.showProgressDlg(
                this, "正在发送短信，请稍等...", false);
        UdbManager.getInstance().sendSmsForReg(
                this, 
                phoneNoStr,
                new UdbManager.UdbListener() {
                    public void onCancel() {}
                    // The progress dialog is dismissed on both outcomes. On success this activity
                    // stays in the back stack under the password step, so back returns here. On
                    // failure the message comes from the "errDetail" entry of info.
                    public void onResult(int errorCode, Bundle info) {
                        progressDlg.dismiss();
                        if ( 0 == errorCode ) {
                            Intent in = new Intent( YYGRegistGetAC.this, YYGRegistPwd.class);
                            in.putExtra(InternalConstans.PHONE, phoneNoStr);
                            startActivity(in);
                            Toast.makeText(YYGRegistGetAC.this, "发送注册短信成功，请查收", Toast.LENGTH_SHORT).show();
                            
                        }
                        else {
                            String errorMsg = info.getString("errDetail");
                            Toast.makeText(YYGRegistGetAC.this, "发送注册短信失败：" + errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                
                }
        );
        
    }

}
