/*
 * Shows the login screen and reports the outcome by broadcast. The name and password fields are
 * filled from intent extras, a stored ticket, or the last saved account. A marker password in the
 * field tells a saved credential apart from typed text. login() chooses ticket, saved-session or
 * password login through LoginHelper, and results come back through udbListener. On success
 * udbListener keeps the info and closes the screen through onBack. onBack finishes the activity
 * and broadcasts LoginResponse to the app's own package, adding the login bundle only after a
 * success; the SDK's receiver turns that broadcast into the game callback. A drop-down popup lists
 * saved accounts and lets the user pick one or delete one.
 */
package com.yy.gamesdk.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.LoginHelper;
import com.yy.gamesdk.logic.LoginHelper.LoginedUserInfo;
import com.yy.gamesdk.logic.LoginHelper.YYTicketInfo;
import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.UdbManager.UdbListener;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.InternalConstans.Broadcast;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.EditTextDel;

import java.util.ArrayList;

public class YYGLogin extends ResActivity implements OnClickListener {
    public static final String TAG = "YYGLogin";
    private static final String LOGIN_RESULT = "login_result";
    /**
     * When the password field holds exactly this text and the name matches the ticket user or an
     * account with a session key, login uses the stored credential and does not send this text as
     * a password.
     */
    private static final String puppetPwd = "#defaultPwd#";
    // 登录界面，包括用户名 密码 密码是否保存已经顶部一个返回键和一个注册键
    private EditText userNameEdt;
    private EditTextDel pwdEdt;
    private CheckBox savePwd;
    private TextView retrievePwd;
    private ImageButton dropDownIBtn;
    private Button loginBtn, rightBtn;
    private ImageButton backBtn;
    private PopupWindow userListPopup = null;

    private String defaultUserName;
    private String defaultPwd;
    /**
     * Loaded in initViews only when the intent supplies no user name; while it is null,
     * showUserList shows nothing.
     */
    ArrayList<LoginedUserInfo> userInfoList;
    /**
     * Set together with loginInfo only on a successful result. onBack reads it to decide whether
     * the broadcast carries the login bundle.
     */
    boolean loginReady = false;
    Bundle loginInfo = null;
    boolean isYYUser = false;
    byte[] yyTicket = null;
    String yyTicketUser = null;
    private AlertDialog progress_dialog;

    /**
     * Shared result handler for every login path. On error it reads errCode and errDetail from
     * info, so the bundle must be present; the screen stays open with RESULT_CANCELED so the user
     * can try again.
     */
    UdbListener udbListener = new UdbListener() {

        @Override
        public void onCancel() {
        }

        @Override
        public void onResult(int errorCode, Bundle info) {
            if (progress_dialog != null) {
                progress_dialog.dismiss();
            }
            if (errorCode == 0) {
                Log.i(TAG, "登陆成功");
                Intent intent = new Intent();
                intent.putExtras(info);
                setResult(Activity.RESULT_OK, intent);
                Report.onEvent(
                        YYGLogin.this,
                        LOGIN_RESULT + Report.SUCCESS, null);
                loginReady = true;
                loginInfo = info;
                onBack();
            } else {
                int errCode = info.getInt("errCode");
                String errMessage = info.getString("errDetail");
				Log.i(TAG, "登陆失败，原因为" + errMessage);
				util.toast_short("登陆失败, 原因为" + errMessage
						+ ",错误码为" + errCode);
                Report.onEvent(
                        YYGLogin.this,
                        LOGIN_RESULT + Report.FAILD + '/' + errCode, null);

                Intent intent = new Intent();
                intent.putExtras(info);
                setResult(Activity.RESULT_CANCELED, intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultUserName = getIntent().getStringExtra(InternalConstans.USERNAME);
        defaultPwd = getIntent().getStringExtra(InternalConstans.PASSWORD);
        initViews();

        Report.onEvent(this, LOGIN_RESULT + Report.BEGIN,
                null);

        // Posted so that the ticket lookup runs after onCreate and initViews. A ticket user
        // therefore overwrites fields already filled from a saved account.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                initYYTicket();
            }

        });
    }

    private void initYYTicket() {
        YYTicketInfo ticketInfo = LoginHelper.getYYTicketInfo();
        if (ticketInfo != null) {
            yyTicket = ticketInfo.yyticket;
            yyTicketUser = ticketInfo.username;
        }
        // Both the ticket bytes and its user name must be present before the screen switches to
        // ticket login.
        if (yyTicket != null && yyTicketUser != null) {
            isYYUser = true;
            fillUserInfo(yyTicketUser, puppetPwd);
        }
    }

    void initViews() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(getLayoutID("yyg_login_main"), null);
        setContentView(root);

        TextView title = (TextView) (root.findViewById(getViewID("header_title")));
        // In debug mode the title shows the app id instead of the normal string resource.
        if (GameInfoManager.getInstance().isDebug()) {
            String appId = GameInfoManager.getInstance().getAppInfo().getAppId();
            title.setText("YY登录-Debug(" + appId + ")");
        } else {
            title.setText(getStringID("yyg_login"));
        }

        backBtn = (ImageButton) findViewById(getViewID("header_back"));
        backBtn.setOnClickListener(this);

        rightBtn = (Button) findViewById(getViewID("header_rightbtn"));
        rightBtn.setText(getResources().getString(getStringID("yyg_regist")));
        rightBtn.setOnClickListener(this);

        loginBtn = (Button) findViewById(getViewID("loginbtn"));
        loginBtn.setOnClickListener(this);

        savePwd = (CheckBox) findViewById(getViewID("savepwd"));

        retrievePwd = (TextView) findViewById(getViewID("retrieve"));
        retrievePwd.setOnClickListener(this);

        userNameEdt = (EditText) findViewById(getViewID("username"));
        pwdEdt = (EditTextDel) findViewById(getViewID("password"));

        dropDownIBtn = (ImageButton) findViewById(getViewID("username_dropdown"));
        dropDownIBtn.setOnClickListener(this);

        // Fill order: a name from the intent (with its password, or an empty one), then the ticket
        // user, then the last entry of the saved account list. A saved account gets the marker
        // only if it has a session key, so it can log in without typing.
        if (defaultUserName != null && defaultUserName.length() > 0) {
            userNameEdt.setText(defaultUserName);
            if (defaultPwd != null && defaultPwd.length() > 0) {
                pwdEdt.setText(defaultPwd);
            } else {
                pwdEdt.setText("");
            }
        } else if (isYYUser) {
            fillUserInfo(yyTicketUser, puppetPwd);
        } else {
            userInfoList = LoginHelper.getLoginedUserInfos();
            if (userInfoList != null && userInfoList.size() > 0) {
                LoginedUserInfo lastInfo = userInfoList.get(userInfoList.size() - 1);
                if (LoginHelper.hasSessionKey(lastInfo.username)) {
                    fillUserInfo(lastInfo.username, puppetPwd);
                } else {
                    fillUserInfo(lastInfo.username, "");
                }
            }
        }
    }

    private void fillUserInfo(String username, String password) {
        userNameEdt.setText(username);
        pwdEdt.setText(password);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        defaultUserName = getIntent().getStringExtra(InternalConstans.USERNAME);
        if (defaultUserName != null && defaultUserName.length() > 0) {
            userNameEdt.setText(defaultUserName);
            pwdEdt.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backBtn.getId()) {
            onBack();
        } else if (v.getId() == rightBtn.getId()) {
            regist();
        } else if (v.getId() == loginBtn.getId()) {
            login();
        } else if (v.getId() == dropDownIBtn.getId()) {
            showUserList();
        } else if (v.getId() == retrievePwd.getId()) {
            forgetPwd();
        }
    }

    /**
     * Every way out of the screen goes through here, so the SDK always gets a LoginResponse.
     * setPackage limits delivery to this app, and without loginReady the broadcast has no bundle
     * and the SDK answers 10004.
     */
    private void onBack() {
        finish();
        Intent intent = new Intent();
        intent.setAction(Broadcast.LoginResponse);
        intent.setPackage(util.getGlobalApplicationContext().getPackageName());
        if (loginReady) {
            intent.putExtra(InternalConstans.LOGIN_RESPONSE, loginInfo);
        }
        util.getGlobalApplicationContext().sendBroadcast(intent);
    }

    /**
     * Returns 0 on every path, and onClick ignores the value. Empty fields stop here with a toast
     * before any dialog is shown.
     */
    private int login() {
        String uname = userNameEdt.getText().toString();
        if (uname.length() == 0) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
            userNameEdt.requestFocus();
            return 0;
        }

        String pwd = pwdEdt.getText().toString();
        if (pwd.length() == 0) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            pwdEdt.requestFocus();
            return 0;
        }

        // Used only for ticket and saved-session logins. It passes the result on to udbListener
        // and, on failure, clears the password field so the marker is not reused on the next
        // attempt.
        UdbListener autoPwdListener = new UdbListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onResult(int errorCode, Bundle info) {
                udbListener.onResult(errorCode, info);
                if (errorCode != 0) {
                    // clear password
                    pwdEdt.setText("");
                }
            }
        };

        // Shown before the request starts; udbListener.onResult dismisses it when the result
        // arrives.
        progress_dialog = util.showProgressDlg(YYGLogin.this, "正在登陆...", false);
        // Ticket login needs ticket mode, the unchanged ticket user name and the untouched marker.
        // If the user types a real password instead, the check falls through to the plain password
        // login below.
        if (isYYUser && uname.equals(yyTicketUser) && pwd.equals(puppetPwd)) {
            LoginHelper.loginWithTicket(this, yyTicketUser, yyTicket, savePwd.isChecked(),
                    autoPwdListener);
        } else if (LoginHelper.hasSessionKey(uname) && pwd.equals(puppetPwd)) {
            LoginHelper.loginWithLastInfo(this, uname, savePwd.isChecked(), autoPwdListener);
        } else {
            LoginHelper.login(this, uname, pwd, savePwd.isChecked(), udbListener);
        }
        return 0;
    }

    private void forgetPwd() {
        Intent in = new Intent(this, YYGRetrieveGetAC.class);
        startActivity(in);
        Report.onEvent(this, "click/forgetPwd", null);
    }

    private void regist() {
        Intent in = new Intent(this, YYGRegistGetAC.class);
        startActivity(in);
        Report.onEvent(this, "click/regist", null);
    }

    private void showUserList() {

        // The popup is created once and reused, and each click toggles it. An open popup is closed
        // and the method returns before any rebuild.
        if (userListPopup == null) {
            userListPopup = new PopupWindow(this);
        }

        if (userListPopup.isShowing()) {
            userListPopup.dismiss();
            return;
        }

        if (userInfoList == null || userInfoList.size() == 0) {
            return;
        }

        ArrayList<String> userList = new ArrayList<String>();
        for (LoginedUserInfo info : userInfoList) {
            // Inserting at index 0 reverses the order, so the last saved account appears at the
            // top.
            userList.add(0, info.username);
        }

        LinearLayout ll = (LinearLayout) findViewById(getViewID("username_layout"));
        // The content is rebuilt from the current userInfoList each time the popup is shown, so
        // deletions show up on the next open.
        userListPopup.setContentView(getUserListView(userList));
        userListPopup.setWidth(ll.getWidth());
        userListPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        userListPopup.setBackgroundDrawable(null);
        userListPopup.setOutsideTouchable(true);
        userListPopup.showAsDropDown(ll);
    }

    private View getUserListView(ArrayList<String> userList) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View listDlg = li.inflate(getLayoutID("yyg_pop_list"), null);

        LinearLayout ll = (LinearLayout) listDlg.findViewById(getViewID("lv_pop_list"));

        for (String strUser : userList) {
            View listItem = li.inflate(getLayoutID("yyg_pop_list_item"), null);
            TextView text = (TextView) listItem.findViewById(getViewID("tv_pop_list_item_uname"));
            text.setText(strUser);

            listItem.setTag(strUser);
            listItem.setOnClickListener(userSelectListener);

            ImageView del = (ImageView) listItem
                    .findViewById(getViewID("img_pop_list_item_forget"));
            // The delete icon carries the name, the row view and its container, so the delete
            // listener can remove the row without searching for it.
            del.setTag(new UserViewItem(strUser, listItem, ll));
            del.setOnClickListener(delItemListener);

            ll.addView(listItem);
        }
        return listDlg;
    }

    OnClickListener userSelectListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String userName = (String) v.getTag();
            for (LoginedUserInfo info : userInfoList) {
                if (userName.equals(info.username)) {
                    // Fills in the marker when the account has a non-empty session key, and an
                    // empty password otherwise.
                    fillUserInfo(info.username, (info.sessionKey.length() > 0 ? puppetPwd : ""));
                    break;
                }
            }
            userListPopup.dismiss();
        }
    };

    OnClickListener delItemListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            UserViewItem userInfo = (UserViewItem) v.getTag();
            Log.i(TAG, "del user name is " + userInfo.name);
            userInfo.container.removeView(userInfo.item);
            for (LoginedUserInfo info : userInfoList) {
                if (userInfo.name.equals(info.username)) {
                    // The account is removed from saved storage as well as from the in-memory
                    // list.
                    LoginHelper.removeLoginedInfo(userInfo.name);
                    // break follows directly after this removal, so the for-each never continues
                    // over the changed list.
                    userInfoList.remove(info);

                    // If the deleted account is the one shown, both fields are cleared so its
                    // marker cannot be submitted.
                    if (userInfo.name.equals(userNameEdt.getText().toString())) {
                        userNameEdt.setText("");
                        pwdEdt.setText("");
                    }

                    // With no accounts left, the popup is closed because an empty list has nothing
                    // to show.
                    if (userInfoList.size() == 0) {
                        userListPopup.dismiss();
                    }
                    break;
                }
            }
        }
    };

    /**
     * An inner class holding one popup row's name, view and parent layout.
     */
    private class UserViewItem {
        public String name;
        public View item;
        public LinearLayout container;

        public UserViewItem(String name, View item, LinearLayout container) {
            this.name = name;
            this.item = item;
            this.container = container;
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through onBack, so closing this way still sends the response
        // broadcast.
        onBack();
    }

}
