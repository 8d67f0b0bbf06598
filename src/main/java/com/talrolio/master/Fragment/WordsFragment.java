/*
 * Lets the user take or pick a photo, crop it with UCrop, show a scaled preview, and send the
 * cropped file to one of eight recognition calls chosen from a popup menu, then shows the
 * recognised lines and records them. Control goes from the camera and album buttons through
 * startActivityForResult to onActivityResult, which sends both sources to UCrop and, once the crop
 * returns, previews the image and starts ImgAiRead. ImgAiRead works on a background thread and
 * posts numbered messages to mHandler, which does all view updates on the handler's thread. The
 * fields photoPath, photoUri and imgType are shared by these steps and read from both threads.
 */
package com.talrolio.master.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.xsshome.taip.ocr.TAipOcr;

import com.talrolio.master.R;
import com.talrolio.master.Util.AiResultUtil;
import com.talrolio.master.Util.DensityUtils;
import com.talrolio.master.Util.ImgUtil;
import com.talrolio.master.Util.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class WordsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request codes for the camera and gallery; onActivityResult switches on them and UCrop's
     * codes in one switch, so they must stay distinct from UCrop's values.
     */
    private static final int TAKE_PHOTO =0;  //打开相机
    private static final int PICK_PHOTO =1; //打开相册


    private View rootView;
    private TextView imgTypeTv;
    private TextView txt_trans_content;
    private ImageView again_imgBt;
    /**
     * Absolute path of the current image, set by createImgFile and by the crop result, and read by
     * the preview, the 404 retry and the recognition thread.
     */
    private String photoPath;
    /**
     * File URI the camera writes into; it is the crop source for TAKE_PHOTO and the URI
     * galleryAddPic broadcasts.
     */
    private Uri photoUri;
    private Button cameraButton;
    private Button albumButton;
    private ImageView photoImageView;

    /**
     * initUI must run first because initEvent and initOcr attach listeners to the views it finds.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initUI();
        initEvent();
        initValue();
        return rootView;


    }


    @Override
    void initUI() {
        txt_trans_content = rootView.findViewById(R.id.txt_trans_content);
        imgTypeTv = rootView.findViewById(R.id.clock_tv);
        again_imgBt = rootView.findViewById(R.id.again_imgBt);
    }

    @Override
    void initEvent() {
        imgTypeTv.setOnClickListener(this);
        again_imgBt.setOnClickListener(this);

        initOcr();

    }

    @Override
    void initValue() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clock_tv:
                showImgTypeMenu();
                break;
            // Reruns recognition on the current photoPath after clearing the old text, without
            // choosing a new image.
            case R.id.again_imgBt:
                txt_trans_content.setText("");
                ImgAiRead();
                break;
            default:
        }
    }

    /**
     * Binds the camera, album and preview views here rather than in initUI, so they are ready only
     * after initEvent has run.
     */
    private void initOcr() {

        //初始化控件
        cameraButton=rootView.findViewById(R.id.bt_trans_Camera);
        albumButton=rootView.findViewById(R.id.bt_trans_Photoalbum);
        photoImageView=rootView.findViewById(R.id.iv_img_chose);


        //相机按钮
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //android 6.0以上的系统需要重新申请权限
                if (Build.VERSION.SDK_INT >= 23) {
                    ArrayList<String> mPermissionList = new ArrayList<>();
                    if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionList.add(Manifest.permission.CAMERA);
                    }

                    if (mPermissionList.size() == 0) {//有权限
                        openCamera();
                    } else {//没有权限，申请权限
                        getActivity().requestPermissions(mPermissionList.toArray(new String[mPermissionList.size()]), 3);
                    }
                } else {
                    openCamera();
                }
            }
        });

        //相册按钮
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent,PICK_PHOTO);
            }
        });
    }

    /**
     * 使用照相机拍照
     */
    private void openCamera() {
        // 打开相机的Intent
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // createImgFile also sets photoPath to the new file; EXTRA_OUTPUT makes the camera write
        // the full image there, which is why TAKE_PHOTO later crops from photoUri rather than from
        // the result data.
        photoUri = Uri.fromFile(createImgFile());//新建照片文件的名称
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // 开启一个带有返回值的Activity，请求码为TAKE_PHOTO
        startActivityForResult(takePhotoIntent, TAKE_PHOTO);
    }


    //解析返回的JSON字符串，获取识别结果
    private String GetOcrResult(String json) {
        try {
            String Result = "";

            JSONObject ImgTransResult = JSONObject.fromObject(json);

            Integer ret = ImgTransResult.getInt("ret");
            String msg = ImgTransResult.getString("msg");

            if (ret == 0) {
                JSONObject JsonData = JSONObject.fromObject(ImgTransResult.getString("data"));
                JSONArray JsonList = JSONArray.fromObject(JsonData.getString("item_list"));

                for (int i = 0; i < JsonList.size(); i++) {
                    Result += JsonList.getJSONObject(i).getString("itemstring") + "\r\n";
                }

                return Result;
            }
            return msg;
        } catch (Exception e) {
            Log.e("Error:", e.toString());
            // Any parse failure sends the error dialog and returns null, so nothing is shown or
            // saved as a result.
            Message message = new Message();
            message.what = 3;
            message.obj = "程序异常，请联系客服！";
            mHandler.sendMessage(message);
            return null;
        }
    }

    /**
     * Built with the looper of the thread that constructs the fragment, so messages posted by the
     * recognition thread are handled there, where the views may be changed.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A reply that comes after the fragment has left its activity is let go.
            if (getContext() == null) {
                return false;
            }
            switch (msg.what) { // 更新UI
                case 1: // 文字识别完成
                    Log.e("Trans", (String) msg.obj);
                    //更新文字识别内容
                    String result = GetOcrResult((String) msg.obj);
                    if (result == null) {
                        break;
                    }
                    txt_trans_content.setText(result);
                    // The record type is the menu position offset by 10, so general recognition
                    // (0) is stored as 10 and the last entry (7) as 17.
                    AiResultUtil.AddRecordPost(getContext(), result, imgType+10);
                    break;
                case 2: // 文字识别开始
                    txt_trans_content.setText("");
                    break;
                case 3:
                    new AlertDialog.Builder(getContext())
                            .setMessage((String) msg.obj)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).show();
                    break;
                // Sent when photoPath names a file that no longer exists: the current preview is
                // redrawn into that path as a JPEG and recognition starts again.
                case 404:

                    saveImage(photoPath);
                    ImgAiRead();
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Selected recognition kind, 0 to 7, written by the popup menu on the main thread and read by
     * the recognition thread.
     */
    private int imgType = 0;

    private void ImgAiRead() {
        // The worker deletes the file it read, even if another image is chosen meanwhile.
        final String readPath = photoPath;
        //识别线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // photoPath is read again on the worker, so an empty path gives the "choose an
                    // image first" dialog and nothing else.
                    if (TextUtils.isEmpty(photoPath)) {
                        Message message = new Message();
                        message.what = 3;
                        message.obj = "请先选择图片！";

                        mHandler.sendMessage(message);
                    } else if (!fileIsExists(photoPath)){
                        Message message = new Message();
                        message.what = 404;
                        message.obj = photoPath;

                        mHandler.sendMessage(message);

                    } else {
                       ToastUtil.showMessage(getActivity(), "地表最强的识译宝正在工作中，大概需要3秒种，请稍候！");

                        String ImgTransResult = "";
                        TAipOcr taip = new TAipOcr("YOUR_APP_ID", "YOUR_APP_KEY");
                        // The values of imgType must match the positions in getImgTypeData and the
                        // cases in showImgTypeMenu. Any value outside 0 to 7 leaves the result empty.
                        switch (imgType) {
                            case 0:
                                ImgTransResult = taip.generalOcr(photoPath);
                                break;
                            case 1:
                                ImgTransResult = taip.handWritingOcrByImage(photoPath);
                                break;
                            case 2:
                                ImgTransResult = taip.creditcardOcr(photoPath);
                                break;
                            case 3:
                                ImgTransResult = taip.plateOcrByImage(photoPath);
                                break;
                            case 4:
                                ImgTransResult = taip.bcOcr(photoPath);
                                break;
                            case 5:
                                ImgTransResult = taip.idcardOcr(photoPath, 0);
                                break;
                            case 6:
                                ImgTransResult = taip.driverlicenseOcr(photoPath, 0);
                                break;
                            case 7:
                                ImgTransResult = taip.driverlicenseOcr(photoPath, 1);
                                break;
                            default:
                                break;
                        }
                        // The raw reply is handed to mHandler before the file is deleted, so the
                        // delete does not wait on parsing.
                        Message message = new Message();
                        message.what = 1;
                        message.obj = ImgTransResult;

                        mHandler.sendMessage(message);
                        new File(readPath).delete();
                    }
                } catch (Exception e) {
                    Log.e("TextTransThread", "run: " + e.toString());
                    e.printStackTrace();

                    Message message = new Message();
                    message.what = 3;
                    message.obj = "程序异常，请联系客服！";

                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }


    /**
     * 创建图片文件
     */
    private File createImgFile() {
        // 以时间作为即将保存的图片的名称
        String imageFileName = "img_"
                + (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date())
                + ".jpg";
        // 获取图片储存路径（有sd卡时为sd卡根目录，否则为应用的Pictures文件夹）
        File storageDir;
        // Uses the external storage root when media is mounted, otherwise the app's own Pictures
        // folder under external files.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            storageDir = Environment.getExternalStorageDirectory();
        } else {
            storageDir = getContext().getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES);
        }
        // 创建图片文件
        File image = new File(storageDir, imageFileName);
        try {
            if (image.exists()) {
                image.delete();
            }
            image.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Setting photoPath here is what later steps rely on; a failed createNewFile is only
        // printed, and the path is still kept.
        photoPath = image.getAbsolutePath();

        return image;
    }


    /**
     * Decodes twice: the first pass reads only the bounds, the second decodes with a sample size
     * from the ratio of photo to view size. For a 4000x3000 photo in a 1000x800 view, widthRatio
     * is 4 and heightRatio rounds 3.75 to 4, so inSampleSize is 4 and the bitmap is about
     * 1000x750.
     */
    private void setImageBitmap() {
        // 获取控件的宽和高
        int targetWidth = photoImageView.getWidth();
        int targetHeight = photoImageView.getHeight();
        // 获取图片的宽和高
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true; // 为true的时候不会真正加载图片，而是得到图片的宽高信息。
        BitmapFactory.decodeFile(photoPath, bmpFactoryOptions);
        int photoWidth = bmpFactoryOptions.outWidth;
        int photoHeight = bmpFactoryOptions.outHeight;
        // 获取合适的压缩比例
        int inSampleSize = 1;
        if (photoWidth > targetWidth || photoHeight > targetHeight) {
            int widthRatio = Math.round((float) photoWidth / targetWidth);
            int heightRatio = Math.round((float) photoHeight / targetHeight);
            // Taking the smaller ratio keeps the decoded image at least as large as the view in
            // the dimension that fits better.
            inSampleSize = Math.min(widthRatio, heightRatio);
            Log.e("compress", "widthRatio: " + widthRatio);
        }
        Log.e("compress", "inSampleSize: " + inSampleSize);
        Log.e("compress", "targetWidth: " + targetWidth);
        Log.e("compress", "targetHeight: " + targetHeight);
        Log.e("compress", "photoWidth: " + photoWidth);
        Log.e("compress", "photoHeight: " + photoHeight);
        Log.e("compress", "photoPath: " + photoPath);
        // 开始压缩图片，注意此时已经把options.inJustDecodeBounds 设回false了
        bmpFactoryOptions.inSampleSize = inSampleSize;
        bmpFactoryOptions.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(photoPath, bmpFactoryOptions);

        photoImageView.setImageBitmap(bmp);

        int bytes = bmp.getByteCount();
        Log.e("compress", "压缩后图片的大小" + ((bytes / 1024) / 1024) + "M" + "宽度为" + bmp.getWidth() + "高度为" + bmp.getHeight());

        // Runs before onActivityResult starts ImgAiRead, so when the decoded width is over 1000
        // the recognition thread reads the file as rewritten by ImgUtil.compressImage.
        if (bmp.getWidth() > 1000) {
            ImgUtil.compressImage(bmp, photoPath, photoPath, inSampleSize);
        }
    }

    /**
     * 通知系统相册进行更新
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(photoUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("resultCode:", "onActivityResult resultCode:" + resultCode + ",requestCode:" + requestCode);


        // Only an OK result routes by request code; a non-OK result is reported only when it is
        // UCrop's error code.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case UCrop.REQUEST_CROP:
                    // UCrop.getOutput is turned into a path by dropping the file scheme; a null
                    // URI becomes the text "null", whose length 4 fails the check below.
                    photoPath = String.valueOf(UCrop.getOutput(data)).replace("file://", "");
                    Log.e("photoPath", "photoPath2:" + photoPath);
                    Log.e("photoPath", "photoUri:" + photoUri);

                    if (photoPath.length() > 10) {
                        setImageBitmap();
                        //正在识别稍等几秒钟
                        ToastUtil.showMessage(getActivity(), "地表最强的识译宝正在工作中，大概需要3秒种，请稍候！");
                        //解析图片并更新
                        ImgAiRead();
                        // Message 2 clears the text view of the previous result once the new
                        // recognition has been started.
                        Message message = new Message();
                        message.what = 2;
                        message.obj = "";
                        mHandler.sendMessage(message);
                    }
                    break;
                // UCrop's error code is also matched here as a request code, in addition to the
                // resultCode branch below.
                case UCrop.RESULT_ERROR:
                    ToastUtil.showMessage(getActivity(), "裁剪异常，请联系管理员！");
                    break;

                case TAKE_PHOTO:

                    // The camera result data may not carry the image because of EXTRA_OUTPUT, so
                    // the crop starts from photoUri.
                    ImgUtil.startUCrop(this, photoUri, 1, 1);
                    break;
                case PICK_PHOTO:    //打开相册的选择图片后
                    // The gallery hands back the image URI in data, so a null intent skips
                    // cropping.
                    if (data != null) {
                        Uri uri = data.getData();
                        ImgUtil.startUCrop(this, uri, 1, 1);
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            ToastUtil.showMessage(getActivity(), "裁剪异常，请联系管理员！");
        }
    }


    /**
     * One PopupWindow is reused, so a second tap on the selector closes the open menu instead of
     * opening another.
     */
    PopupWindow pop = new PopupWindow();

    public void showImgTypeMenu() {
        if (pop.isShowing()) {
            pop.dismiss();
        } else {
            // The list and adapter are rebuilt on each opening from getImgTypeData.
            ListView view = new ListView(getActivity());
            String[] from = {"text"};
            int[] to = {R.id.content_tv};
            final SimpleAdapter adapter = new SimpleAdapter(getActivity(), getImgTypeData(), R.layout.item_simple_text, from, to);

            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each position becomes imgType directly, so the order in getImgTypeData,
                    // these labels and the recognition switch in ImgAiRead must stay aligned.
                    switch (position) {
                        case 0: {
                            imgType = 0;
                            imgTypeTv.setText("通用识别");
                        }
                        break;
                        case 1: {
                            imgType = 1;
                            imgTypeTv.setText("手写体识别");
                        }
                        break;
                        case 2: {
                            imgType = 2;
                            imgTypeTv.setText("银行卡");
                        }
                        break;
                        case 3: {
                            imgType = 3;
                            imgTypeTv.setText("车牌识别");
                        }
                        break;
                        case 4: {
                            imgType = 4;
                            imgTypeTv.setText("名片识别");
                        }
                        break;
                        case 5: {
                            imgType = 5;
                            imgTypeTv.setText("身份证");
                        }
                        break;
                        case 6: {
                            imgType = 6;
                            imgTypeTv.setText("行驶证");
                        }
                        break;
                        case 7: {
                            imgType = 7;
                            imgTypeTv.setText("驾驶证");
                        }
                        break;
                        default:
                            break;
                    }
                    pop.dismiss();
                }
            });

            view.setBackgroundColor(Color.WHITE); // 設置background顏色
            view.setAdapter(adapter);
            // Outside touches dismiss the window, so closing it does not depend only on a choice
            // or a second tap.
            pop.setOutsideTouchable(true);
            pop.setTouchable(true);
            pop.setContentView(view);
            pop.setWidth(DensityUtils.dp2px(getActivity(), 150)); // 設置寬度
            pop.setHeight(ListView.LayoutParams.WRAP_CONTENT);
            // Anchored under the selector text view with a 20 pixel vertical offset and a width of
            // 150 dp.
            pop.showAsDropDown(imgTypeTv, 0, 20);

        }
    }

    /**
     * The list order defines the menu positions that onItemClick maps to imgType.
     */
    private List<Map<String, Object>> getImgTypeData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        String[] texts = {"通用识别", "手写体识别", "银行卡", "车牌识别", "名片识别", "身份证", "行驶证", "驾驶证"};
        for (String s : texts) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("text", s);
            list.add(map);
        }
        return list;
    }


    /**
     * Writes the preview's drawing, not the original file, to url as JPEG at quality 50; any
     * failure is only printed and leaves the file as it was.
     */
    public void saveImage(String url) {

        Bitmap bitmap = convertViewToBitmap(photoImageView);
        FileOutputStream fos = null;
        try {
            File file = new File(url);
            file.createNewFile();
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);

            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 将视图转换为图片
     */
    public static Bitmap convertViewToBitmap(View view) {
        //  测量并布局视图
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        //  必须调用measure和layout方法才能成功保存可视组件的截图
        view.buildDrawingCache();
        //  获取截图
        return view.getDrawingCache();
    }

    /**
     * Returns false for a missing file and also when building or checking the File throws, for
     * example when strFile is null.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
