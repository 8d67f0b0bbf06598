/*
 * Shows the signed-in user's profile panel. On creation it fetches the user's details and a
 * discussion-group code on background threads, and each worker hands its reply to mHandler, which
 * updates the labels on the thread that owns the fragment. Clicks either open other screens, gated
 * on a stored user id, or run the refresh, group-join and login/logout actions. The login button's
 * label doubles as login state: SetLoginText writes it, and Login reads it to choose between
 * clearing preferences and starting LoginActivity. Preferences are shared state: ReloadPost writes
 * the user's id, name, telephone and VIP flag there, and CheckIsLogged and Reload read the id
 * back.
 */
package com.talrolio.master.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrolio.master.Constant.Urls;
import com.talrolio.master.Enity.UserData;
import com.talrolio.master.R;
import com.talrolio.master.UI.AiResultListActivity;
import com.talrolio.master.UI.LoginActivity;
import com.talrolio.master.UI.PayWxActivity;
import com.talrolio.master.UI.ShowUrlActivity;
import com.talrolio.master.UI.UserEditActivity;
import com.talrolio.master.Util.JsonUtil;
import com.talrolio.master.Util.SPUtils;
import com.talrolio.master.Util.ToastUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

public class MyFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private TextView name_tv,vip_endtime_tv,word_tv,join_qqgroup_tv,join_vip_tv,product_description_tv,about_tv;
    private ImageButton again_imgBt;
    private Button login_bt;
    /**
     * Message codes for mHandler; the group-code reply uses the bare literal 3 alongside them.
     */
    private static final int LoginSuccess = 1;
    private static final int LoginFailed = 2;
    /**
     * Set to "Y" after the first successful reload, so the start-up load is silent and only later
     * refreshes show a success toast.
     */
    private String showReloadMsg = "N";
    /**
     * Join key taken from the second field of GetQQCodePost's reply; it stays empty until that
     * reply is handled, which joinQQGroup checks before building its link.
     */
    private String qqGroupKey="";

    /**
     * Built with the fragment, so it is bound to the looper of the constructing thread; the
     * workers in ReloadPost and GetQQCodePost post Messages here instead of touching views
     * themselves.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A reply that comes after the fragment has left its activity is let go.
            if (getContext() == null) {
                return false;
            }
            switch (msg.what) {
                case LoginSuccess:
                    // msg.obj is the raw Data JSON string from ReloadPost, parsed again here into
                    // UserData for display.
                    UserData userData = new Gson().fromJson((String) msg.obj, UserData.class);
                    name_tv.setText("昵称:" + userData.getUserName());
                    vip_endtime_tv.setText("会员有效期:" + userData.getVipEndTimeStr());
                    SetLoginText("Y");
                    if(showReloadMsg=="Y")
                    {
                        ToastUtil.showMessage(getActivity(), "刷新成功");
                    }
                    showReloadMsg="Y";
                    break;
                // Two senders use this case: ReloadPost and GetQQCodePost. Both put the server's
                // ErrorMessage in msg.obj; ReloadPost sends an error text when its request fails.
                case LoginFailed:
                    ToastUtil.showMessage(getActivity(),(String) msg.obj);
                    break;
                case 3:
                    try{
                        // Data is split on '|': for example "12345|abc" shows 12345 on the label
                        // and keeps abc as the join key. A reply with no '|' sets the label, then
                        // throws on result[1], so qqGroupKey stays unchanged and the exception
                        // text is toasted.
                        String[] result = ((String) msg.obj).split("\\|");
                        join_qqgroup_tv.setText("一键加讨论群:" + result[0]);
                        qqGroupKey=result[1];
                    }catch (Exception ex)
                    {
                        ToastUtil.showMessage(getActivity(),ex.toString());
                    }

                    break;
            }

            return false;
        }

    });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The init steps run in this order because initEvent needs the views found by initUI, and
        // initValue's Reload may write to those views and to login_bt.
        rootView = inflater.inflate(R.layout.fragment_my, container, false);
        initUI();
        initEvent();
        initValue();
        return rootView;
    }

    @Override
    void initUI() {
        name_tv = rootView.findViewById(R.id.name_tv);
        vip_endtime_tv = rootView.findViewById(R.id.vip_endtime_tv);
        word_tv = rootView.findViewById(R.id.word_tv);
        join_qqgroup_tv = rootView.findViewById(R.id.join_qqgroup_tv);
        join_vip_tv = rootView.findViewById(R.id.join_vip_tv);
        product_description_tv = rootView.findViewById(R.id.product_description_tv);
        about_tv = rootView.findViewById(R.id.about_tv);
        again_imgBt = rootView.findViewById(R.id.again_imgBt);
        login_bt=rootView.findViewById(R.id.login_bt);
    }

    @Override
    void initEvent() {
        name_tv.setOnClickListener(this);
        vip_endtime_tv.setOnClickListener(this);
        word_tv.setOnClickListener(this);
        join_qqgroup_tv.setOnClickListener(this);
        join_vip_tv.setOnClickListener(this);
        product_description_tv.setOnClickListener(this);
        about_tv.setOnClickListener(this);
        again_imgBt.setOnClickListener(this);
        login_bt.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Each gated case re-reads the stored id through CheckIsLogged at click time, so a logout
        // takes effect on the next click without rebuilding the fragment.
        switch (view.getId())
        {
            case R.id.again_imgBt:
                Reload();
                break;
            // Both profile labels lead to the same edit screen.
            case R.id.name_tv:
                if(!CheckIsLogged())
                {
                    ToastUtil.showMessage(getActivity(), "请先登录");
                }
                else
                {
                    intent = new Intent(getContext(), UserEditActivity.class);
                    getContext().startActivity(intent);
                };
                break;
            case R.id.vip_endtime_tv:
                if(!CheckIsLogged())
                {
                    ToastUtil.showMessage(getActivity(), "请先登录");
                }
                else
                {
                    intent = new Intent(getContext(), UserEditActivity.class);
                    getContext().startActivity(intent);
                };

                break;
            case R.id.word_tv:
                if(!CheckIsLogged())
                {
                    ToastUtil.showMessage(getActivity(), "请先登录");
                }
                else
                {
                    intent = new Intent(getContext(), AiResultListActivity.class);
                    getContext().startActivity(intent);
                };
                break;
            case R.id.join_qqgroup_tv:
                joinQQGroup();
                break;
            case R.id.join_vip_tv:
                if(!CheckIsLogged())
                {
                    ToastUtil.showMessage(getActivity(), "请先登录");
                }
                else
                {
                    intent = new Intent(getContext(), PayWxActivity.class);
                    getContext().startActivity(intent);

                };
                break;
            // The help and about entries need no login; each passes a title and a URL from Urls to
            // the shared ShowUrlActivity screen.
            case R.id.product_description_tv:
                intent = new Intent(getContext(), ShowUrlActivity.class);
                intent.putExtra("title","帮助文档");
                intent.putExtra("url", Urls.Help());
                getContext().startActivity(intent);
                break;
            case R.id.about_tv:
                intent = new Intent(getContext(), ShowUrlActivity.class);
                intent.putExtra("title","关于我们");
                intent.putExtra("url", Urls.AboutUs());
                getContext().startActivity(intent);
                break;
            case R.id.login_bt:
                Login();
                break;
        }

    }

    @Override
    void initValue() {
        // Both requests run on their own threads, so their replies can reach mHandler in either
        // order.
        Reload();
        GetQQCodePost();
    }

    /****************
     * 发起添加群流程，使用 qqGroupKey 调起手Q客户端申请加群。
     ******************/
    public boolean joinQQGroup(){
        // qqGroupKey is appended as the last query value of the deep link. Until GetQQCodePost
        // succeeds, it is still empty, and the user is asked to try again later.
        if (qqGroupKey.length() == 0) {
            ToastUtil.showMessage(getActivity(), "程序异常，稍后再试！");
            return false;
        }
        Intent intent = new Intent();
        // Only the key varies; it is appended as-is after the already percent-encoded target URL.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qqGroupKey));
        // startActivity throws when no installed app handles this scheme; that case returns false
        // without telling the user.
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean CheckIsLogged()
    {
         // Reads the id that ReloadPost caches; any non-empty string counts as logged in, without
         // asking the server.
         String UserId= SPUtils.get(getContext(),"","").toString();

        Log.e("Region","userId:"+UserId);
        if(UserId==null || UserId.length()==0)
        {
            return false;
        }
        return true;
    }

    private void Reload()
    {
        String UserId= SPUtils.get(getContext(),"","").toString();

        if(UserId==null || UserId.length()==0)
        {
            name_tv.setText("请登录");
            vip_endtime_tv.setText("会员有效期:");
            // Setting the login label before the dialog matters: the dialog's confirm button calls
            // Login(), which reads that label and so opens LoginActivity instead of logging out.
            SetLoginText("N");
            new AlertDialog.Builder(getContext()).setTitle("登录")
                    .setMessage("尚未登录，现在登录？\r\n提示：未登录用户无法保留识别记录。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Login();
                        }
                    })
                    .setNegativeButton("暂不", new DialogInterface.OnClickListener() {
                        // Declining leaves the panel in the logged-out state set above.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        else
        {
            // With an id present, no dialog appears; the panel is filled only when the server
            // replies.
            ReloadPost(UserId);
        }

    }

    /**
     * On status 200, the id, name, telephone and VIP flag are cached in preferences before the UI
     * message is sent. On any exception the screen keeps its previous text and an error is shown.
     */
    private void ReloadPost(final String userId)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("Region","start");
                    String url = Urls.GetUserInfo();
                    JsonUtil util = new JsonUtil();
                    JSONObject param = new JSONObject();
                    // The server takes the user id under the key ID; the reply is read for Status,
                    // Data and, on failure, ErrorMessage.
                    param.put("ID",userId);
                    Log.e("Region","userId:"+userId);
                    JSONObject result = util.getPostJson(url,param);
                    // getInt and getString throw when a key is missing, which lands in the catch
                    // below as the generic error toast.
                    Log.e("Region","Data Status: "+result.getInt("Status"));
                    Log.e("Region","Data : "+result.getString("Data"));
                    if(result.getInt("Status")==200)
                    {
                        UserData userData = new Gson().fromJson(result.getString("Data"), UserData.class);
                        // Stores the id the server returned under the same key CheckIsLogged and
                        // Reload read.
                        SPUtils.put(getContext(), "",userData.getUserId());
                        SPUtils.put(getContext(), "Name",userData.getUserName());
                        SPUtils.put(getContext(), "Telephone",userData.getTelephone());
                        SPUtils.put(getContext(), "IsVip",userData.getIsVip());
                        Log.e("Region","Data: " +result.getString("Data"));
                        Log.e("Region","telephone: " +userData.getTelephone());
                        Log.e("Region","isVip: " +userData.getIsVip());
                        Message message = new Message();
                        message.what = LoginSuccess;
                        // Data is sent as a string rather than the parsed UserData; the handler
                        // parses it again on its own thread.
                        message.obj = result.getString("Data");
                        mHandler.sendMessage(message);

                    }else {
                        Message message = new Message();
                        message.what = LoginFailed;
                        message.obj = result.getString("ErrorMessage");
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = LoginFailed;
                    message.obj = "程序异常，稍后再试！";
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Fetches the group code with an empty JSON body. Unlike ReloadPost, an exception here is only
     * logged, so a network failure leaves qqGroupKey empty and nothing shows until the user taps
     * join.
     */
    private void GetQQCodePost()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = Urls.GetQQGroup();
                    JsonUtil util = new JsonUtil();
                    JSONObject param = new JSONObject();
                    JSONObject result = util.getPostJson(url,param);
                    Log.e("Region","GetQQCodePost data: " +result.getString("Data"));
                    if(result.getInt("Status")==200)
                    {
                        Message message = new Message();
                        message.what = 3;
                        message.obj = result.getString("Data");
                        mHandler.sendMessage(message);
                    }else {
                        Message message = new Message();
                        message.what = LoginFailed;
                        message.obj = result.getString("ErrorMessage");
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    Log.e("Region","GetQQCodePost error: " +e.toString());
                }
            }
        }).start();
    }


    private void SetLoginText(String loginState)
    {
        // Any value other than "Y" shows the login label.
        if(loginState=="Y")
        {
            login_bt.setText("注销");
        }
        else
        {
            login_bt.setText("登录");
        }
    }

    private void Login() {

        // Logout calls SPUtils.clear, then resets the same labels that Reload resets when no id is
        // stored.
        if("注销".equals(login_bt.getText().toString()))
        {
            SPUtils.clear(getContext());
            name_tv.setText("请登录");
            vip_endtime_tv.setText("会员有效期:");
            SetLoginText("N");
            ToastUtil.showMessage(getActivity(),"注销成功");
        }
        else
        {
            // Starts LoginActivity for a result with request code 0.
            startActivityForResult(new Intent(getContext(), LoginActivity.class), 0);
        }

    }
}
