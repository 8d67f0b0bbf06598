/*
 * Runs a WeChat recharge screen. The user picks a number of months, sees the price and the
 * resulting membership end date, and starts a WeChat payment. onCreate sets up the views, the back
 * arrow and the month counter. Each counter change recomputes the price locally and asks the
 * server for the new end date. Network calls run on new threads, and their results return to the
 * main thread either through runOnUiThread or through mHandler, which fills in the user name and
 * current end date. pay passes the chosen month count and amount to WeixinPayUtil on another
 * thread.
 */
package com.talrolio.master.UI;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.master.Constant.Urls;
import com.talrolio.master.Control.AddAndSubView;
import com.talrolio.master.Enity.UserData;
import com.talrolio.master.R;
import com.talrolio.master.Util.Alipay.PayResult;
import com.talrolio.master.Util.JsonUtil;
import com.talrolio.master.Util.SPUtils;
import com.talrolio.master.Util.ToastUtil;
import com.talrolio.master.Util.WeixinPayUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

public class PayWxActivity extends BaseActivity {

    private TextView titleTv;
    private Toolbar toolbar;

    private TextView txt_username;
    private TextView txt_curr_endtime;
    private TextView txt_endtime;

    /**
     * Price of one month in the unit shown beside the price label. Both the displayed price and
     * the payment amount are multiplied from it, so changing it changes both.
     */
    private static int monthFee=1;

    /**
     * Month counter read by payWeixinRunnable when paying. initControl must create it before pay
     * can run.
     */
    AddAndSubView addAndSubView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_pay);
        // Views must be looked up first, because initEvent and initValue dereference toolbar,
        // titleTv and the text views assigned here.
        initUI();
        initEvent();
        initValue();
    }

    @Override
    void initUI() {
        toolbar=findViewById(R.id.common_toolbar);
        titleTv=findViewById(R.id.common_title_tv);

        txt_username=findViewById(R.id.txt_username);
        txt_curr_endtime=findViewById(R.id.txt_curr_endtime);
        txt_endtime=findViewById(R.id.txt_endtime);

    }

    @Override
    void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayWxActivity.this.finish();
            }
        });
    }

    @Override
    void initValue() {
        titleTv.setText("微信充值");
        initControl();
    }


    private void initControl()
    {
        LinearLayout lay_addnumber=findViewById(R.id.lay_addnumber);
        // The counter is built in code and inserted into lay_addnumber. The 12 passed here is the
        // same figure the first GetEndTimePost call below requests.
        addAndSubView=new AddAndSubView(getApplicationContext(),12);
        lay_addnumber.addView(addAndSubView);

        final TextView textView=findViewById(R.id.product_price);
        addAndSubView.setOnNumChangeListener(new AddAndSubView.OnNumChangeListener() {
            @Override
            public void onNumChange(View view, int num) {
                // Example: num 3 with monthFee 1 gives fee 3, shown as "3元". Each change also
                // starts its own end-time request thread.
                int fee=monthFee*num;
                textView.setText(Integer.toString(fee)+"元");
                GetEndTimePost(Integer.toString(num));
            }
        });

        // Two independent requests run side by side, one for the account details and one for the
        // end date of a 12-month recharge, so the screen is filled before the counter is touched.
        GetUserInfoPost();
        GetEndTimePost("12");

    }

    /**
     * Posts the user ID and month count to the end-time endpoint on a new thread. On Status 200
     * the Data string is written to txt_endtime on the UI thread; otherwise an error toast is
     * shown. Any exception, including a missing Status or Data field, reaches the catch and shows
     * the same toast.
     */
    private void GetEndTimePost(final String month){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the user id under the same preference key that RegisterActivity writes
                    // it to after sign-up.
                    String userId=SPUtils.get(getApplicationContext(),"","").toString();
                    Log.e("Region", "GetEndTimePost start");


                    String path= Urls.GetEndTime();
                    JsonUtil jsonUtil=new JsonUtil();
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("ID",userId);
                    jsonObject.put("Month",month);
                    Log.e("Region", "userId:"+ userId);
                    JSONObject data=jsonUtil.getPostJson(path,jsonObject);
                    Log.e("Region", "Data Status: "+data.getInt("Status"));

                    if(data.getInt("Status")==200){

                        final String endTime=data.getString("Data");
                        Log.e("Region", "endTime:"+endTime);

                        // Views may only be updated on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_endtime.setText(endTime);
                            }
                        });

                    }else{
                        ToastUtil.showMessage(getApplicationContext(), "程序异常，稍后再试！");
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
     * Fetches the account record for the stored id. On Status 200 the raw Data JSON string goes to
     * mHandler as message 5, where Gson parses it on the main thread.
     */
    private void GetUserInfoPost(){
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
                        // Matches the second case in mHandler; it has to differ from SDK_PAY_FLAG,
                        // which is 1.
                        message.what=5;
                        message.obj=data.getString("Data");
                        mHandler.sendMessage(message);
                    }else{
                        ToastUtil.showMessage(getApplicationContext(), "程序异常，稍后再试！");
                    }

                } catch (Exception e) {
                    Log.e("Region", "error:"+e.toString());
                    ToastUtil.showMessage(getApplicationContext(), "程序异常，稍后再试！");
                }
            }
        });


        thread.start();

    }


    private static final int SDK_PAY_FLAG = 1;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(getApplicationContext(), "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值判断为支付失败
                            Toast.makeText(getApplicationContext(), "支付失败:"+resultStatus, Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                }
                case 5:
                    Gson gson=new Gson();
                    // The parsed record supplies the user name and the current membership end date
                    // for the two header lines.
                    UserData userData = gson.fromJson((String) msg.obj, UserData.class);

                    txt_username.setText(userData.getUserName());
                    txt_curr_endtime.setText(userData.getVipEndTimeStr());

                    break;
                default:
                    break;
            }
        }
    };



    public void pay(View view)
    {
        // Each call starts a new thread, so the payment call never blocks the main thread.
        Thread thread=new Thread(payWeixinRunnable);
        thread.start();

    }
    private Runnable payWeixinRunnable=new Runnable()
    {
        @Override
        public void run() {

            Integer number = addAndSubView.getNum();
            // The amount is number*monthFee*100, which is 100 times the shown price. For example,
            // 12 months at monthFee 1 sends "12" as the month count and "1200" as the amount.
            WeixinPayUtil.payWeixin(PayWxActivity.this,Integer.toString(number),"",Integer.toString(number*monthFee*100));

        }
    };

}
