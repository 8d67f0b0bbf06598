/*
 * Lets the user view account details and change the nickname. On start, LoadPost fetches the
 * record for the stored id on a worker thread and sends the Data JSON to mHandler. mHandler parses
 * it and fills the name field plus the read-only phone, registration date and membership end date.
 * The save button runs EditUser, and every server reply, success or failure, reaches the user as a
 * toast through the ShowToast message.
 */
package com.talrolio.master.UI;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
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

public class UserEditActivity extends BaseActivity {
    private TextView titleTv;
    private Toolbar toolbar;

    private EditText name_edit;
    private TextView phone_tv,create_time_tv,vip_endtime_tv;
    private Button save_bt;

    /**
     * LoadSuccess carries the user JSON string; ShowToast carries the text to display.
     */
    private static final int LoadSuccess=1;
    private static final int ShowToast=2;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        initUI();
        initEvent();
        initValue();
    }

    @Override
    void initUI() {
        name_edit=findViewById(R.id.name_edit);
        phone_tv=findViewById(R.id.phone_tv);
        create_time_tv=findViewById(R.id.create_time_tv);
        vip_endtime_tv=findViewById(R.id.vip_endtime_tv);
        save_bt=findViewById(R.id.save_bt);
        toolbar=findViewById(R.id.common_toolbar);
        titleTv=findViewById(R.id.common_title_tv);
    }

    @Override
    void initEvent() {
        save_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditUser();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserEditActivity.this.finish();

            }
        });
    }

    @Override
    void initValue() {
        // The request starts before the title is set. Its reply comes back through mHandler on a
        // later pass of the main loop, so this order has no effect.
        LoadPost();
        titleTv.setText("修改资料");
    }


    /**
     * Status 200 passes Data to mHandler. Other statuses become a fixed toast asking the user to
     * contact support. Exceptions show a generic toast straight from the worker thread.
     */
    private void LoadPost(){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId=SPUtils.get(getApplicationContext(),"","").toString();
                    Log.e("Region", "LoadPost start");

                    String path= Urls.GetUserInfo();
                    JsonUtil jsonUtil=new JsonUtil();
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("ID",userId);
                    Log.e("Region", "userId:"+ userId);
                    JSONObject data=jsonUtil.getPostJson(path,jsonObject);
                    Log.e("Region", "Data Status: "+data.getInt("Status"));

                    if(data.getInt("Status")==200){
                        Message message=new Message();
                        message.what=LoadSuccess;
                        message.obj=data.getString("Data");
                        mHandler.sendMessage(message);
                    }else{
                        Message message=new Message();
                        message.what=ShowToast;
                        message.obj="程序异常，请联系客服！";
                        mHandler.sendMessage(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showMessage(getApplicationContext(), "程序异常，稍后再试！");
                }
            }
        });


        thread.start();

    }


    /**
     * Sends only ID and Name, so the phone and dates cannot be changed here. The name is read from
     * the EditText on the worker thread when the request is built.
     */
    private void EditUser(){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String path= Urls.UserEdit();
                    JsonUtil jsonUtil=new JsonUtil();
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("ID",SPUtils.get(getApplicationContext(),"","").toString());
                    jsonObject.put("Name", name_edit.getText().toString());
                    JSONObject data=jsonUtil.getPostJson(path,jsonObject);

                    if(data.getInt("Status")==200){
                        // The success text is shown as a toast, not parsed as user data
                        Message message=new Message();
                        message.what=ShowToast;
                        message.obj="保存成功，请返回！";
                        mHandler.sendMessage(message);
                    }else{
                        Message message=new Message();
                        message.what=ShowToast;
                        // On failure the server's ErrorMessage text is shown unchanged.
                        message.obj=data.getString("ErrorMessage");
                        mHandler.sendMessage(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showMessage(getApplicationContext(), "程序异常，稍后再试！");
                }
            }
        });


        thread.start();

    }



    /**
     * Created on the main thread, so the view updates in LoadSuccess happen on the UI thread. It
     * returns false, so Handler's default handleMessage, which does nothing, also runs.
     */
    private Handler mHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case LoadSuccess:
                    Gson gson=new Gson();
                    UserData userData = gson.fromJson((String) message.obj, UserData.class);

                    // Pre-fills the editable name, so saving without edits resends the current
                    // name.
                    name_edit.setText(userData.getUserName());
                    phone_tv.setText("帐号:"+userData.getTelephone());
                    create_time_tv.setText("注册日期:"+userData.getCreateTimeStr());
                    vip_endtime_tv.setText("会员有效期:"+userData.getVipEndTimeStr());

                    break;
                case ShowToast:
                    ToastUtil.showMessage(UserEditActivity.this,(String)message.obj);
                    break;
            }
            return false;
        }
    });
}
