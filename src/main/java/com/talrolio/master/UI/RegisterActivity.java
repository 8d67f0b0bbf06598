/*
 * Collects a phone number, a nickname and a password typed twice, checks them locally, and posts a
 * registration request on a background thread. On Status 200 the returned user record is stored
 * through SPUtils and handed to mHandler, which opens MainActivity with it. Any other status sends
 * the server's ErrorMessage to mHandler, which shows it as a toast. The login link opens
 * LoginActivity, and the back key closes this screen.
 */
package com.talrolio.master.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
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

public class RegisterActivity extends BaseActivity {
    private EditText phoneEdit,nameEdit,pwdEdit,rePwdEdit;
    private TextView loginBt;
    private Button registerBt;

    /**
     * Message codes for mHandler: success carries a UserData object, failure carries an error
     * string.
     */
    private static final int LoginSuccess=1;
    private static final int LoginFailed=2;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initUI();
        initEvent();
        initValue();
    }

    @Override
    void initUI() {
        phoneEdit=findViewById(R.id.phone_edit);
        nameEdit=findViewById(R.id.name_edit);
        pwdEdit=findViewById(R.id.pwd_edit);
        rePwdEdit=findViewById(R.id.re_pwd_edit);
        loginBt=findViewById(R.id.login_bt);
        registerBt=findViewById(R.id.reg_bt);
    }

    @Override
    void initEvent() {
        loginBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Login();
            }
        });

        registerBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String telephone=phoneEdit.getText().toString();
                String name=nameEdit.getText().toString();

                // Checks run in order and stop at the first failure: empty phone, then empty name,
                // then mismatched passwords. Register is called only when all three pass. Two
                // empty passwords count as equal.
                if(telephone.isEmpty())
                {
                    ToastUtil.showMessage(getApplication(),"登录帐号不能为空！");
                }else if (name.isEmpty()){
                    ToastUtil.showMessage(getApplication(),"昵称不能为空！");
                }else if(!pwdEdit.getText().toString().equals(rePwdEdit.getText().toString())){
                    ToastUtil.showMessage(getApplication(),"两次输入密码不一样！");
                }else {
                    Register();
                }

            }
        });
    }

    @Override
    void initValue() {

    }

    private void Login(){
        // The application context has no task of its own, so Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        Intent intent=new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }


    private void Register(){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("Region", "start");

                    String path= Urls.UserRegister();
                    JsonUtil jsonUtil=new JsonUtil();
                    JSONObject jsonObject=new JSONObject();
                    // Field values are read again on the worker thread at request time, not
                    // captured when the button was clicked. ProductType is a fixed value sent with
                    // every registration.
                    jsonObject.put("Telephone",phoneEdit.getText().toString());
                    jsonObject.put("Name", nameEdit.getText().toString());
                    jsonObject.put("OrgPassword", pwdEdit.getText().toString());
                    jsonObject.put("ProductType", "识译宝");
                    Log.e("Region", "Telephone:"+ phoneEdit.getText().toString());
                    JSONObject data=jsonUtil.getPostJson(path,jsonObject);

                    // Status 200 means the Data field holds the user JSON. Any other status means
                    // ErrorMessage carries the reason.
                    if(data.getInt("Status")==200){

                        Gson gson=new Gson();
                        UserData userData= gson.fromJson(data.getString("Data"), UserData.class);

                        // Saves the id, name, phone and VIP flag. PayWxActivity and
                        // UserEditActivity read the id back under this same key.
                        SPUtils.put(RegisterActivity.this,"",userData.getUserId());
                        SPUtils.put(RegisterActivity.this,"Name",userData.getUserName());
                        SPUtils.put(RegisterActivity.this,"Telephone",userData.getTelephone());
                        SPUtils.put(RegisterActivity.this,"IsVip",userData.getIsVip());

                        Log.e("Region", "Data: "+data.getString("Data"));
                        Log.e("Region", "telephone: "+userData.getTelephone());
                        Log.e("Region", "isVip: "+userData.getIsVip());


                        // Persistence finishes before this message is sent, so the stored values
                        // already exist when MainActivity starts.
                        Message info=new Message();
                        info.what=LoginSuccess;
                        info.obj=userData;
                        mHandler.sendMessage(info);
                    }else{
                        Message info=new Message();
                        info.what=LoginFailed;
                        info.obj=data.getString("ErrorMessage");
                        mHandler.sendMessage(info);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showMessage(RegisterActivity.this, "程序异常，稍后再试！");
                }
            }
        });


        thread.start();

    }

    /**
     * Created on the main thread, so the callback runs there. It routes success to MainActivity
     * with the UserData extra and failure to a toast. Returning false lets Handler's default
     * handleMessage run afterwards, and that method does nothing.
     */
    private Handler mHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case LoginSuccess:
                    Intent intent=new Intent(RegisterActivity.this,MainActivity.class);
                    intent.putExtra("UserData",(UserData)message.obj);
                    RegisterActivity.this.startActivity(intent);
                    break;
                case LoginFailed:
                    ToastUtil.showMessage(RegisterActivity.this,(String)message.obj);
                    break;
            }
            return false;
        }
    });


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consumes the back key-down and finishes this screen; any other key goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            RegisterActivity.this.finish();
            return true;// 返回真表示返回键被屏蔽掉
        }
        return super.onKeyDown(keyCode, event);
    }

}
