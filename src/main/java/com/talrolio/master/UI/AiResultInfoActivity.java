/*
 * Shows one stored AI result, picked by the "ID" intent extra, and lets the user edit its text or
 * delete it. LoadPost, EditPost and DeletePost each send a JSON POST on a new thread through
 * JsonUtil.getPostJson and report back by sending messages to mHandler. The handler fills the
 * views, shows errors, closes the screen after a delete, or leaves edit mode after a save.
 * BeginEdit and EndEdit switch between read mode, showing result_tv, and edit mode, showing
 * txt_content with the save and cancel buttons.
 */
package com.talrolio.master.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrolio.master.Constant.Urls;
import com.talrolio.master.Enity.AiResultListData;
import com.talrolio.master.R;
import com.talrolio.master.Util.JsonUtil;
import com.talrolio.master.Util.ToastUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

public class AiResultInfoActivity extends BaseActivity {
    private  Toolbar toolbar;
    private  TextView titleTv;
    private TextView result_tv;
    private TextView date_tv;
    private TextView type_tv;
    private ImageButton edit_imgBt;
    private ImageButton delete_imgBt;
    private EditText txt_content;
    private LinearLayout edit_layout;
    private Button bt_save;
    private Button bt_cancel;
    /**
     * Message codes for mHandler; codes 3 (deleted) and 4 (saved) are used as bare literals.
     */
    private static final int LoadSuccess = 1;
    private static final int RequestFailed = 2;
    /**
     * Created while the activity is constructed on the main thread, so this callback runs there;
     * worker threads send messages here instead of touching views themselves.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case LoadSuccess:
                    // msg.obj holds the record's "Data" JSON text. It is copied into both the read
                    // view and the edit box so that editing starts from the current value.
                    AiResultListData.Data mAiResult = new Gson().fromJson((String) msg.obj, AiResultListData.Data.class);
                    result_tv.setText(mAiResult.getResult());
                    txt_content.setText(mAiResult.getResult());
                    date_tv.setText("时间:"+mAiResult.getCreateTimeStr());
                    type_tv.setText("类别:"+mAiResult.getTypeName());
                    Log.e("Region", "result:"+mAiResult.getResult());
                    break;
                case RequestFailed:
                    ToastUtil.showMessage(getApplicationContext(), (String) msg.obj);
                    break;
                case 3:
                    ToastUtil.showMessage(getApplicationContext(), (String) msg.obj);
                    // A main-thread handler delays finish by 2000 ms so the success toast stays
                    // visible before the screen closes.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            finish();
                        }
                    }, 2000);
                    break;
                case 4:
                    ToastUtil.showMessage(getApplicationContext(), (String) msg.obj);
                    // The saved text is reread from the edit box and shown in result_tv, so the
                    // display matches what was posted without a reload.
                    EndEdit();
                    String content = txt_content.getText().toString().trim();
                    result_tv.setText(content);
                    break;
            }
            // Returning false lets Handler go on to its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_result_info);
        initUI();
        initEvent();
        initValue();
    }

    @Override
    void initUI() {
        result_tv = findViewById(R.id.result_tv);
        date_tv = findViewById(R.id.date_tv);
        type_tv = findViewById(R.id.type_tv);
        toolbar = findViewById(R.id.common_toolbar);
        titleTv = findViewById(R.id.common_title_tv);
        edit_imgBt=findViewById(R.id.edit_imgBt);
        delete_imgBt=findViewById(R.id.delete_imgBt);
        txt_content = findViewById(R.id.txt_content);
        edit_layout = findViewById(R.id.edit_layout);
        bt_save = findViewById(R.id.bt_save);
        bt_cancel = findViewById(R.id.bt_cancel);
        // The screen opens in read mode.
        EndEdit();
    }

    @Override
    void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edit_imgBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BeginEdit();
            }
        });
        delete_imgBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteConfirm();
            }
        });
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPost();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EndEdit();
            }
        });
    }

    /**
     * Enters edit mode by hiding the read-only text and showing the edit box and its buttons.
     */
    private void BeginEdit(){
        edit_layout.setVisibility(View.VISIBLE);
        txt_content.setVisibility(View.VISIBLE);
        result_tv.setVisibility(View.GONE);
    }
    private void EndEdit(){
        edit_layout.setVisibility(View.GONE);
        txt_content.setVisibility(View.GONE);
        result_tv.setVisibility(View.VISIBLE);
    }
    private void DeleteConfirm(){
        // The delete request is only sent from the positive button; the negative button just
        // dismisses the dialog.
        new AlertDialog.Builder(this).setMessage("删除后不可恢复，确认删除吗？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DeletePost();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Posts the ID and the trimmed text. Status 200 sends code 4, and any other status sends code
     * 2. Exceptions such as network, JSON or a missing Status are logged and shown as an error
     * toast.
     */
    private void EditPost() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String content = txt_content.getText().toString().trim();
                    Intent i = getIntent();
                    String ID = i.getStringExtra("ID");
                    Log.e("Region", "LoadPost start");
                    String url = Urls.EditRecord();
                    JsonUtil json = new JsonUtil();
                    JSONObject postData = new JSONObject();
                    postData.put("ID", ID);
                    postData.put("Result", content);
                    JSONObject object = json.getPostJson(url, postData);
                    Log.e("Region", "Data Status: " + object.getInt("Status"));
                    if (object.getInt("Status") == 200) {
                        Message m = new Message();
                        m.what = 4;
                        m.obj = "保存成功，请返回！";
                        mHandler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        m.what = RequestFailed;
                        m.obj = "程序异常，稍后再试！";
                        mHandler.sendMessage(m);
                    }
                } catch (Exception ex) {
                    Log.e("Region", "error:" + ex.toString());
                    ToastUtil.showMessage(getApplicationContext(), "程序异常，稍后再试！");
                }
            }
        }).start();
    }

    /**
     * Same request pattern as LoadPost with only the ID. Success sends code 3, which shows a toast
     * and closes the screen.
     */
    private void DeletePost() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent i = getIntent();
                    String ID = i.getStringExtra("ID");
                    Log.e("Region", "LoadPost start");
                    String url = Urls.DelRecord();
                    JsonUtil json = new JsonUtil();
                    JSONObject postData = new JSONObject();
                    postData.put("ID", ID);
                    JSONObject object = json.getPostJson(url, postData);
                    // getInt throws if Status is missing, which ends up in the catch below rather
                    // than in a RequestFailed message.
                    Log.e("Region", "Data Status: " + object.getInt("Status"));
                    if (object.getInt("Status") == 200) {
                        Message m = new Message();
                        m.what = 3;
                        m.obj = "删除成功，请返回！";
                        mHandler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        m.what = RequestFailed;
                        m.obj = "程序异常，稍后再试！";
                        mHandler.sendMessage(m);
                    }
                } catch (Exception ex) {
                    Log.e("Region", "error:" + ex.toString());
                    ToastUtil.showMessage(getApplicationContext(), "程序异常，稍后再试！");
                }
            }
        }).start();
    }

    @Override
    void initValue() {
        // Starting the load before setting the title is harmless, because the result reaches the
        // views only through mHandler.
        LoadPost();
        titleTv.setText("查看明细");
    }
    /**
     * Posts the ID to the detail URL. On Status 200 the nested "Data" object goes to code 1 as a
     * string and is parsed there on the main thread; any other status sends code 2.
     */
    private void LoadPost() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent i = getIntent();
                    String ID = i.getStringExtra("ID");
                    Log.e("Region", "LoadPost start");
                    String url = Urls.GetAiResultInfo();
                    JsonUtil json = new JsonUtil();
                    JSONObject postData = new JSONObject();
                    postData.put("ID", ID);
                    JSONObject object = json.getPostJson(url, postData);
                    Log.e("Region", "Data Status: " + object.getInt("Status"));
                    if (object.getInt("Status") == 200) {
                        Message m = new Message();
                        m.what = LoadSuccess;
                        // getString returns the nested object as JSON text, which the LoadSuccess
                        // branch parses with Gson.
                        m.obj = object.getString("Data");
                        mHandler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        m.what = RequestFailed;
                        m.obj = "程序异常，稍后再试！";
                        mHandler.sendMessage(m);
                    }
                } catch (Exception ex) {
                    Log.e("Region", "error:" + ex.toString());
                    ToastUtil.showMessage(getApplicationContext(), "程序异常，稍后再试！");
                }
            }
        }).start();
    }
}
