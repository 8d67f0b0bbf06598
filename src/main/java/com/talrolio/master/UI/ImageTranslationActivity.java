/*
 * Lets the user take or pick a photo, crop it, preview it scaled down, and send it for image
 * translation, then shows the returned text. Button clicks hand off to ImgUtil, and the results
 * come back through onActivityResult. Camera (1) and album (2) results go to UCrop, and the crop
 * result goes to setImageBitmap. setImageBitmap decodes a downscaled preview, passes the bitmap
 * and path to ImgUtil.compressImage, and then ImgTrans calls TAipNlp on a background thread. That
 * thread reports only through mHandler messages, so every view update runs on the main thread that
 * built the activity.
 */
package com.talrolio.master.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xsshome.taip.nlp.TAipNlp;

import com.talrolio.master.R;
import com.talrolio.master.Util.ImgUtil;
import com.talrolio.master.Util.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.Date;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ImageTranslationActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleTv;
    private TextView imgTypeTv;
    private Button cameraButton;// 拍照
    private Button albumButton;// 相册
    private ImageView photoImageView;
    private TextView txt_trans_content;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_translation);
        // Order matters: initEvent and initValue use views that initUI looks up, so calling them
        // first would throw a NullPointerException.
        initUI();
        initEvent();
        initValue();

    }

    @Override
    void initUI() {
        toolbar = findViewById(R.id.common_toolbar);
        titleTv = findViewById(R.id.common_title_tv);
        txt_trans_content = findViewById(R.id.txt_trans_content);
        imgTypeTv = findViewById(R.id.clock_tv);
        imgTypeTv.setVisibility(View.GONE);
    }


    @Override
    void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initTrans();

    }

    @Override
    void initValue() {
        titleTv.setText("图片翻译");

    }

    /**
     * 初始化翻译单元
     */
    private void initTrans() {
        cameraButton = findViewById(R.id.bt_trans_Camera);
        albumButton = findViewById(R.id.bt_trans_Photoalbum);
        photoImageView = findViewById(R.id.iv_img_chose);
        // Both buttons only start ImgUtil's camera or album flow; the chosen image arrives later
        // in onActivityResult.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImgUtil.openCameraWithCheck(ImageTranslationActivity.this);
            }
        });
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImgUtil.openAlbumWithCheck(ImageTranslationActivity.this);
            }
        });

    }

    /******************** 翻译操作 **********************/

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String strTranslations;
            // Code 1 carries the raw JSON response to parse and show. Code 2 carries text to show
            // as is, which is used to clear the result box. Code 3 reports a failed request with a
            // blocking dialog.
            switch (msg.what) {
                case 1:
                    Log.e("Trans", (String) msg.obj);
                    strTranslations = GetTransResult((String) msg.obj);
                    txt_trans_content.setText(strTranslations);
                    break;
                case 2:
                    txt_trans_content.setText((String) msg.obj);
                    break;
                case 3:
                    // A closed screen can no longer show a dialog.
                    if (isFinishing()) {
                        break;
                    }
                    new AlertDialog.Builder(ImageTranslationActivity.this).setMessage("超时。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setCancelable(false).show();
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which this Handler
            // does not override.
            return false;
        }
    });

    /**
     * When ret is 0, returns the target_text of each entry in data.image_records, each followed by
     * CRLF; otherwise returns the response's msg. Example: ret 0 with records "Hello" and "World"
     * yields "Hello\r\nWorld\r\n".
     */
    private String GetTransResult(String json) {
        try {
            JSONObject resultObject = JSONObject.fromObject(json);
            Integer ret = resultObject.getInt("ret");
            String msg = resultObject.getString("msg");
            String target = "";
            if (ret == 0) {
                // data and image_records are read as strings and parsed again, which works whether
                // the response nests them as objects or as JSON text.
                String strdata = resultObject.getString("data");
                JSONObject objdata = JSONObject.fromObject(strdata);
                String imgrecords = objdata.getString("image_records");
                JSONArray arr = JSONArray.fromObject(imgrecords);
                for (int i = 0; i < arr.size(); i++) {
                    String imgrecord = arr.getJSONObject(i).getString("target_text");
                    target += imgrecord + "\r\n";
                }
                return target;
            } else {
                return msg;
            }
        } catch (Exception Ex) {
            Log.e("Error:", Ex.toString());
            // Any parse failure, such as a missing key or a non-JSON body, becomes the exception
            // text, and message 1 shows that text in the result box.
            return Ex.toString();
        }
    }


    /**
     * 图片翻译操作
     */
    private void ImgTrans(final String photoPath) {
        // The network call blocks, so it runs off the main thread; the thread touches no views and
        // reports only through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Current Unix time in whole seconds, as a string: 1234567 ms gives "1234".
                    String time = new Date().getTime() / 1000 + "";//签名时间
                    TAipNlp nlp = new TAipNlp("YOUR_APP_ID", "YOUR_APP_KEY");
                    String js = nlp.nlpImageTranslate(photoPath, time, "doc", "zh", "en");

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = js;
                    // The response is posted before the file is deleted, and the file is removed
                    // only when the call returns without an exception.
                    mHandler.sendMessage(msg);
                    File f = new File(photoPath);
                    f.delete();

                } catch (Exception e) {
                    Log.e("TextTransThread", "run: " + e.toString());
                    e.printStackTrace();
                    // Any exception, not only a timeout, is reported as message 3.
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = "超时";
                    mHandler.sendMessage(msg);
                }
            }
        }).start();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // 裁剪拍摄的照片
                    // Request 1 takes the photo URI from ImgUtil.imageUri, not from data.
                    ImgUtil.startUCrop(this, ImgUtil.imageUri, 1, 1);
                    break;
                case 2:
                    if (data != null) {
                        try {
                            ImgUtil.startUCrop(this, data.getData(), 1, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.showMessage(getApplication(), "图片选择失败");
                        }
                    }
                    break;
                case UCrop.REQUEST_CROP:
                    final Uri resultUri = UCrop.getOutput(data);
                    // String.valueOf turns a null URI into "null" (4 characters), so this length
                    // test skips both a missing crop output and very short URIs.
                    if (String.valueOf(resultUri).length() > 10) {
                        setImageBitmap(resultUri.toString());
                        ToastUtil.showMessage(getApplication(), "地表最强的识译宝正在工作中，大概需要3秒种，请稍候！");

                        // Clears any previous translation; ImgTrans has already been started
                        // inside setImageBitmap.
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = "";
                        mHandler.sendMessage(msg);
                    }

                    break;

                default:
                    break;
            }
        } else {
            // Reached for any request whose result is not RESULT_OK, including a cancelled camera,
            // album or crop screen.
            ToastUtil.showMessage(getApplication(), "图片选择失败");
        }
    }

    private void setImageBitmap(String photoPath) {
        //去除地址前的file://
        photoPath = photoPath.replace("file://", "");
        Log.e("photoPath", "photoPath2:" + photoPath);
        // 启动缩放后的图片
        ImageView imageView = findViewById(R.id.iv_img_chose);
        //获取图片大小
        int targetW = imageView.getWidth();
        int targetH = imageView.getHeight();
        //获取bitmap大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image's width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        int imageW = options.outWidth;
        int imageH = options.outHeight;
        //设置缩放的大小
        int scaleFactor = 1;
        // Example: a 4000x3000 image in a 1000x1000 view gives min(round(4.0), round(3.0)) = 3; an
        // image that already fits keeps the factor at 1.
        if (imageW > targetW || imageH > targetH) {
            scaleFactor = Math.min(Math.round((float) imageW / targetW), Math.round((float) imageH / targetH));
        }
        options.inSampleSize = scaleFactor;
        options.inJustDecodeBounds = false;
        //创建bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        imageView.setImageBitmap(bitmap);
        // This runs on the calling thread before ImgTrans starts, so the upload reads the path
        // only after compressImage returns.
        ImgUtil.compressImage(bitmap, photoPath, photoPath, scaleFactor);
        //图片翻译
        ImgTrans(photoPath);
    }

}
