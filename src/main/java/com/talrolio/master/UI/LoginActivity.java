/*
 * Runs the sign-in screen. The login button checks that both fields are filled, then LoginPost
 * sends the phone and password from a worker thread and hands the outcome back through mHandler on
 * the main thread. On success the user's fields are cached with SPUtils, then MainActivity is
 * started with the UserData extra, which makes it open on the 我的 tab. On failure the server's
 * error text is toasted. The register link just opens RegisterActivity.
 */
package com.talrolio.master.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrolio.master.Constant.Urls;
import com.talrolio.master.Enity.UserData;
import com.talrolio.master.R;
import com.talrolio.master.Util.JsonUtil;
import com.talrolio.master.Util.SPUtils;
import com.talrolio.master.Util.ToastUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText phoneEdit, pwdEdit;
    private Button loginBt;
    private TextView registerTv;

    private static final int LoginSuccess = 1;
    private static final int LoginFailed = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initUI();
        // initEvent runs after initUI because the listeners attach to the views initUI looks up.
        initEvent();
        initValue();
    }

    @Override
    void initUI() {
        phoneEdit = findViewById(R.id.phone_edit);
        pwdEdit = findViewById(R.id.pwd_edit);
        loginBt = findViewById(R.id.login_bt);
        registerTv = findViewById(R.id.register_tv);
    }

    @Override
    void initEvent() {
        registerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        loginBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone is checked before the password, so with both empty only the account
                // message shows, and no request is sent until both are non-empty.
                if (phoneEdit.getText().toString().isEmpty()) {
                    ToastUtil.showMessage(getApplication(), "登录帐号不能为空！");
                } else if (pwdEdit.getText().toString().isEmpty()) {
                    ToastUtil.showMessage(getApplication(), "密码不能为空！");
                } else {
                    LoginPost();
                }
            }
        });
    }

    @Override
    void initValue() {

    }

    private void LoginPost() {
        // The field text is read here, on the main thread, and captured as finals so the worker
        // thread never touches the views.
        final String telephone = phoneEdit.getText().toString();
        final String password = pwdEdit.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Telephone", telephone);
                    jsonObject.put("OrgPassword", password);
                    // Blocks on the network, which is why this runs on its own thread; the request
                    // body carries Telephone and OrgPassword.
                    JSONObject data = new JsonUtil().getPostJson(Urls.UserLogin(), jsonObject);

                    Message info = new Message();
                    // Only a Status of 200 counts as success; any other status is a failure whose
                    // reason comes from ErrorMessage.
                    if (data.getInt("Status") == 200) {
                        UserData userData = new Gson().fromJson(data.getString("Data"), UserData.class);
                        // The user id is stored under the same key that AiResultUtil reads to
                        // decide whether anyone is signed in; SPUtils keeps each value as its
                        // string form.
                        SPUtils.put(LoginActivity.this, "", userData.getUserId());
                        SPUtils.put(LoginActivity.this, "Name", userData.getUserName());
                        SPUtils.put(LoginActivity.this, "Telephone", userData.getTelephone());
                        SPUtils.put(LoginActivity.this, "IsVip", userData.getIsVip());
                        info.what = LoginSuccess;
                        info.obj = userData;
                    } else {
                        info.what = LoginFailed;
                        info.obj = data.getString("ErrorMessage");
                    }
                    mHandler.sendMessage(info);
                } catch (Exception e) {
                    Log.e("Login", "error: " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Created along with the activity on the main thread, so its callback runs there and may start
     * activities and show toasts.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case LoginSuccess:
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("UserData", (UserData) message.obj);
                    startActivity(intent);
                    break;
                case LoginFailed:
                    ToastUtil.showMessage(LoginActivity.this, (String) message.obj);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well after this
            // callback.
            return false;
        }
    });
}
