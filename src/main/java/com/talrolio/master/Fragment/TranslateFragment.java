/*
 * Runs text translation. A tap on bt_word_translation starts a worker thread that reads the input
 * box, sends the text to the TAipNlp text-translation call and posts the raw JSON reply to
 * mHandler. On the fragment's thread, the handler turns that reply into display text with
 * GetAiResult, shows it and records it through AiResultUtil.AddRecordPost. Message code 1 carries
 * a reply, 2 a toast text, and 3 opens a fixed error dialog. The image button only opens
 * ImageTranslationActivity, and the permission callback opens the camera or album through ImgUtil.
 */
package com.talrolio.master.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xsshome.taip.nlp.TAipNlp;

import com.talrolio.master.R;
import com.talrolio.master.UI.ImageTranslationActivity;
import com.talrolio.master.Util.AiResultUtil;
import com.talrolio.master.Util.ImgUtil;
import com.talrolio.master.Util.ToastUtil;

import net.sf.json.JSONObject;

public class TranslateFragment extends BaseFragment implements View.OnClickListener{
    private Button bt_word_translation,bt_img_translation;
    private TextView txt_trans_content;
    private ImageView again_imgBt;
    private View rootView;

    /**
     * Bound to the looper of the thread that constructs the fragment; TextTrans's worker posts
     * here so that views are changed only on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A reply that comes after the fragment has left its activity is let go.
            if (getContext() == null) {
                return false;
            }
            switch (msg.what) {
                // ---翻译得到结果---//
                case 1:
                    String data = (String) msg.obj;
                    // GetAiResult returns the translation on success and the service msg when ret
                    // is not 0; either is both shown and passed to AddRecordPost. An unreadable
                    // reply gives null, and the error dialog is shown instead.
                    String result= GetAiResult(data);
                    if (result == null) {
                        break;
                    }
                    txt_trans_content.setText(result);
                    // The same text that was shown is recorded, with the fixed argument 30.
                    AiResultUtil.AddRecordPost(getContext(),result,30);
                    break;
                case 2:
                    ToastUtil.showLongMessage(getContext(), (String) msg.obj);
                    break;
                // Shows a fixed text and ignores msg.obj; setCancelable(false) means only its
                // button closes it.
                case 3:
                    new AlertDialog.Builder(getContext()).setMessage("程序异常，请联系管理员！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .show();
                    break;
            }
            return false;
        }

    });
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_translate, container, false);
        initUI();
        initEvent();
        initValue();
        return rootView;
    }
    @Override
    void initUI() {
        bt_word_translation = rootView.findViewById(R.id.bt_word_translation);
        bt_img_translation = rootView.findViewById(R.id.bt_img_translation);
        txt_trans_content = rootView.findViewById(R.id.txt_trans_content);
        again_imgBt = rootView.findViewById(R.id.again_imgBt);

        // The refresh button from the shared layout is hidden here, and no click listener is set
        // for it.
        again_imgBt.setVisibility(View.GONE);
    }

    @Override
    void initEvent() {
        bt_word_translation.setOnClickListener(this);
        bt_img_translation.setOnClickListener(this);

    }

    /**
     * Nothing loads at start; all work begins from a button tap.
     */
    @Override
    void initValue() {

    }

    @Override
    public void onClick(View view) {
       Intent intent;
        switch (view.getId()) {
            case R.id.bt_word_translation:
                // The wait notice is toasted before the thread starts, so it shows even when the
                // input turns out empty.
                ToastUtil.showMessage(getActivity(),"地表最强的识译宝正在工作中，大概需要1秒种，请稍候！");
                TextTrans();
                break;
            case R.id.bt_img_translation:
                intent = new Intent(getContext(), ImageTranslationActivity.class);
                getContext().startActivity(intent);
                break;
        }
    }

    private void TextTrans()
    {
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    // The input box is read inside the worker thread, so the text sent is whatever
                    // it holds when the thread runs.
                    EditText txtEdt = rootView.findViewById(R.id.txt_content);
                    String content = txtEdt.getText().toString().trim();
                    // Input that trims to length 0, such as only spaces, is rejected with message
                    // 2, and no request is made.
                    if (content.length()==0) {
                        Message message = new Message();
                        message.what = 2;
                        message.obj = "请输入内容！";
                        mHandler.sendMessage(message);
                        return;
                    }
                    TAipNlp nlp = new TAipNlp("YOUR_APP_ID", "YOUR_APP_KEY");
                    // The reply is passed on unparsed; GetAiResult decodes it on the handler's
                    // thread.
                    String result = nlp.nlpTextTrans(0,content);
                    Log.e("TextTransThread", "result: " + result);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = result;
                    mHandler.sendMessage(message);
                }catch (Exception ex){
                    Log.e("TextTransThread", "run: "+ex.toString());
                    ex.printStackTrace();
                    Message msg = new Message();
                    msg.what = 3;
                    // Case 3 ignores obj, so this text is never displayed; the user sees the fixed
                    // error dialog.
                    msg.obj = "超时" ;
                    mHandler.sendMessage(msg);
                }
            }
        }).start();

    }

    /**
     * A zero ret means success. For example, {"ret":0,"msg":"ok","data":{"trans_text":"hello"}}
     * yields "hello". A non-zero ret yields msg. Unparsable input sends the error dialog and
     * yields null.
     */
    private String GetAiResult(String result)
    {
        try{
            JSONObject respJson = JSONObject.fromObject(result);
            // getInt throws when ret is missing, which sends the error dialog through the catch
            // below.
            Integer ret = respJson.getInt("ret");
            String msg = respJson.getString("msg");
            if (ret == 0) {
                // The data field is read as a string and parsed again to reach the nested
                // trans_text.
                JSONObject transJson = JSONObject.fromObject(respJson.getString("data"));
                return transJson.getString("trans_text");
            }
            else
            {
                return msg;
            }
        }catch (Exception ex)
        {
            Log.e("Error:",ex.toString());
            // This runs inside the handler, so message 3 is queued, and the dialog appears after
            // the current message finishes and null is returned.
            mHandler.sendEmptyMessage(3);
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 3 leads to the camera and code 4 to the photo album; only the first grant result is
        // checked, and other codes do nothing.
        switch (requestCode) {
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImgUtil.openCamera(getActivity());
                } else {
                    ToastUtil.showMessage(getActivity(), "只有同意相机权限,才能使用扫码功能");

                }
                break;
            case 4:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //调用openAlbum()开启图库
                    ImgUtil.openAlbum(getActivity());
                } else {
                    ToastUtil.showMessage(getActivity(), "选择图库需要同意权限");
                }
                break;
            default:
                break;
        }
    }
}
