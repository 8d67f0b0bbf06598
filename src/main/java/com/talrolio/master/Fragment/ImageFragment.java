/*
 * Image recognition screen. Behind a login and VIP check, the user takes or picks a photo, crops
 * it with UCrop and sees it in an image view. A worker thread then sends the file to one of four
 * BaiDuAi detectors, chosen by imgType. Replies come back through mHandler, where GetOcrResult
 * turns the JSON into a list of names and scores, shows it, records it with AiResultUtil and
 * deletes the photo. If the file is missing when recognition starts, the handler rebuilds it from
 * the image view's bitmap and retries. photoPath, photoUri and imgType are shared between UI
 * callbacks and the worker thread.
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
import android.support.v4.content.ContextCompat;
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

import com.talrolio.master.R;
import com.talrolio.master.UI.LoginActivity;
import com.talrolio.master.UI.PayWxActivity;
import com.talrolio.master.UI.ShowUrlActivity;
import com.talrolio.master.Util.AiResultUtil;
import com.talrolio.master.Util.BaiDuAi;
import com.talrolio.master.Util.DensityUtils;
import com.talrolio.master.Util.ImgUtil;
import com.talrolio.master.Util.SPUtils;
import com.talrolio.master.Util.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ImageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * TAKE_PHOTO is also the request code used when opening the login and payment screens. A
     * RESULT_OK from those screens therefore lands in the TAKE_PHOTO branch of onActivityResult.
     */
    private static final int TAKE_PHOTO = 0;
    private static final int PICK_PHOTO = 1;
    private static final int REQUEST_STORAGE = 222;
    /**
     * One popup instance is reused, so showImgTypeMenu can toggle it: a second tap dismisses it.
     */
    PopupWindow pop = new PopupWindow();
    private View rootView;
    private TextView txt_trans_content;
    private TextView imgTypeTv;
    private Button cameraButton, albumButton;
    private ImageView again_imgBt;
    private ImageView photoImageView;
    /**
     * Set before the camera launches and read back after it returns, because the camera writes to
     * this Uri instead of returning the image in the result intent.
     */
    private Uri photoUri;
    /**
     * Path of the current image. It is written by createImgFile and by the crop result on the UI
     * thread, and read by the recognition worker thread.
     */
    private String photoPath;
    /**
     * 0 plant, 1 animal, 2 dish, 3 car, matching the menu order. Adding 20 gives the record type
     * stored after a result, e.g. car 3 becomes 23.
     */
    private int imgType = 0;
    /**
     * Built without a looper argument, so it uses the looper of the thread that constructs the
     * fragment. The worker thread posts here so that views and dialogs are touched on that thread.
     * what codes: 1 detector reply, 2 clear text, 3 error dialog, 404 image file missing.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A reply that comes after the fragment has left its activity is let go.
            if (getContext() == null) {
                return false;
            }
            switch (msg.what) {
                case 1:
                    String trans_log = (String) msg.obj;
                    Log.e("Trans", trans_log);
                    // This also opens the pick list dialog, so it must run on the handler's
                    // thread. An unreadable reply gives null, and the error dialog is shown.
                    String trans_result = GetOcrResult(trans_log);
                    if (trans_result == null) {
                        break;
                    }
                    txt_trans_content.setText(trans_result);
                    AiResultUtil.AddRecordPost(getContext(), trans_result, imgType + 20);
                    // Once the file is gone, a later "again" tap finds it missing and goes through
                    // the 404 case to rebuild it.
                    new File(photoPath).delete(); //翻译后删除图片
                    break;
                case 2:
                    txt_trans_content.setText("");
                    break;
                case 3:
                    String ErrorMessage = (String) msg.obj;
                    // Not cancelable, so the dialog only closes through its button; the empty
                    // click handler relies on the builder's default dismiss.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext()).setMessage(ErrorMessage).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).setCancelable(false);
                    dialog.show();
                    break;
                default:
                    break;
                case 404:
                    Log.e("BaiDu", "文件不存在，重新创建");
                    // saveImage reads the image view's bitmap, which is why the rebuild happens
                    // here and not on the worker thread. The retry then finds the file and
                    // continues to the detector.
                    saveImage(photoPath);
                    ImgAiRead();
                    break;
            }
            return false;
        }
    });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initUI must run before initEvent, since listeners are attached to the views it finds.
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
        imgTypeTv.setText("植物识别");
        again_imgBt = rootView.findViewById(R.id.again_imgBt);
    }

    @Override
    void initEvent() {
        imgTypeTv.setOnClickListener(this);
        again_imgBt.setOnClickListener(this);
        // initOcr, which binds the camera and album buttons, only runs here on API below 23 or
        // when READ_EXTERNAL_STORAGE is already granted; else it runs once the user grants it.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            //验证是否许可权限
            for (String str : permissions) {
                if (ContextCompat.checkSelfPermission(getContext(), str) != PackageManager.PERMISSION_GRANTED) {
                    //申请权限
                    requestPermissions(permissions, REQUEST_STORAGE);
                } else {
                    initOcr();
                }
            }
        } else {
            initOcr();
        }
    }

    @Override
    void initValue() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. On denial, initOcr never runs and the camera and
        // album buttons stay without listeners.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initOcr();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clock_tv:
                showImgTypeMenu();
                break;
            case R.id.again_imgBt:
                // Reruns recognition on the current photoPath. If no image was chosen yet, the
                // worker shows the "select an image first" dialog.
                txt_trans_content.setText("");
                ImgAiRead();
                break;
        }
    }

    private void initOcr() {
        cameraButton = rootView.findViewById(R.id.bt_trans_Camera);
        albumButton = rootView.findViewById(R.id.bt_trans_Photoalbum);
        photoImageView = rootView.findViewById(R.id.iv_img_chose);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CheckUserStatus())
                {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // createImgFile also sets photoPath, so the path is known before the camera
                    // returns.
                    File imgFile = createImgFile();
                    photoUri = Uri.fromFile(imgFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, TAKE_PHOTO);
                }
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckUserStatus()) {
                    // The picked image's Uri arrives in the result intent's data, which
                    // onActivityResult passes to the cropper.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, PICK_PHOTO);
                }
            }
        });
    }

    /**
     * Returns true only when a stored user value is non-empty and IsVip is anything other than
     * "N", including its default when unset. With no stored value it offers the login screen; with
     * IsVip "N" it offers the payment screen. In both of those cases it returns false, so the
     * caller starts nothing.
     */
    private boolean CheckUserStatus(){
        String userPhone = SPUtils.get(getContext(), "", "").toString();
        boolean isLogin = false;
        if (userPhone == null || userPhone.length() == 0) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext()).setTitle("登录").setMessage("尚未登录，现在登录？\r\n温馨提示：本页面需要登录才能使用。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivityForResult(intent, TAKE_PHOTO);
                }
            }).setNegativeButton("暂不", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.show();
        } else {
            String IsVip = SPUtils.get(getContext(), "IsVip", "").toString();
            if (IsVip.equals("N")) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext()).setTitle("加入会员").setMessage("加入识译宝会员，将会得到更优质的服务，每月仅需一元！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(getContext(), PayWxActivity.class);
                        startActivityForResult(intent, TAKE_PHOTO);
                    }
                }).setNegativeButton("暂不", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.show();
            } else {
                isLogin = true;
            }

        }
        return isLogin;
    }

    /**
     * Expects JSON with a "result" array of objects holding "name" and, except for dishes, "score"
     * (0 to 1). Any parse failure sends the error dialog and returns null.
     */
    private String GetOcrResult(String baidu_result)
    {
        // Builds a header line plus one line per result. Example: score 0.8734 times 100 is 87.34,
        // formatted with "0.0" as 87.3, giving "name,可信度: 87.3%". The pick list gets the same text
        // without the % sign.
        String result = "识别结果:" + "\r\n";
        try {
            JSONObject jsonResponse = JSONObject.fromObject(baidu_result);
            // The "result" value is fetched as text and parsed again as an array.
            JSONArray jsonArray = JSONArray.fromObject(jsonResponse.getString("result"));
            DecimalFormat df = new DecimalFormat("0.0");
            double score = 0.0;
            String[] list = new String[jsonArray.size()];
            for (int i = 0; i < jsonArray.size(); i++){
                String name = jsonArray.getJSONObject(i).getString("name");
                // Dish replies are read without a score. A missing "score" for other types throws,
                // and the catch below shows the error dialog.
                if (imgType == 2){
                    list[i] = name;
                    result += name +"\r\n";
                }
                else{
                    score = jsonArray.getJSONObject(i).getDouble("score")*100;
                    list[i] = name + ",可信度: " + df.format(score);
                    result += name + ",可信度: " + df.format(score) + "%\r\n";
                }
            }
            showAlertDialog(list);
        }
        catch (Exception ex){
            Log.e("Error:", ex.toString());
            Message message = new Message();
            message.what = 3;
            message.obj = "程序异常，请联系客服！";
            // Called while the handler is handling a message, so this error dialog is queued and
            // shown after the current message finishes.
            mHandler.sendMessage(message);
            result = null;
        }
        return  result;
    }

    /**
     * Single-choice list with nothing preselected (-1). Choosing an entry opens ShowUrlActivity
     * with a search page for the entry's name. The dialog itself stays open after a choice.
     */
    public void showAlertDialog(final String[] item){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext()).setTitle("点击进入百度百科");
        dialog.setSingleChoiceItems(item, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String keywords = item[which];
                // Keeps the text before the first comma, e.g. "rose,可信度: 92.1" gives "rose". Dish
                // names, which have no score, are used whole. A comma at index 0 is not split,
                // since the test is > 0.
                if (keywords.indexOf(",") > 0){
                    keywords = keywords.split(",")[0];
                }
                Intent intent = new Intent(getContext(), ShowUrlActivity.class);
                intent.putExtra("title", keywords);
                intent.putExtra("url", "https://m.baidu.com/s?word=" + keywords);
                getContext().startActivity(intent);
            }
        });
        dialog.setCancelable(true);
        dialog.create().show();
    }

    /**
     * Runs the checks and the network call on a new thread and reports only through mHandler
     * messages. An imgType outside 0 to 3 leaves the reply empty, and that empty text is still
     * posted as a reply. Any exception becomes the generic error dialog.
     */
    private void ImgAiRead()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(TextUtils.isEmpty(photoPath)){
                        Message message = new Message();
                        message.what = 3;
                        message.obj = "请先选择图片！";
                        mHandler.sendMessage(message);
                        return;
                    }
                    // The crop flow deletes the file just before calling this method, so this
                    // branch is the usual path after cropping. The 404 handler writes the image
                    // back and calls this method again.
                    if(!fileIsExists(photoPath)){
                        Message message = new Message();
                        message.what = 404;
                        message.obj = photoPath;
                        mHandler.sendMessage(message);
                        return;
                    }
                    String trans_result = "";
                    switch (imgType){
                        case 0: //植物
                            trans_result = BaiDuAi.plantDetect(photoPath);
                            break;
                        case 1: //动物
                            trans_result = BaiDuAi.animalDetect(photoPath);
                            break;
                        case 2: //菜品
                            trans_result = BaiDuAi.dishDetect(photoPath);
                            break;
                        case 3: //车型
                            trans_result = BaiDuAi.carDetect(photoPath);
                            break;
                        default:
                            break;
                    }
                    Message message = new Message();
                    message.what = 1;
                    message.obj = trans_result;
                    mHandler.sendMessage(message);
                }
                catch (Exception ex){
                    Log.e("TextTransThread", "run: "+ ex.toString());
                    ex.printStackTrace();
                    Message message = new Message();
                    message.what = 3;
                    message.obj = "程序异常，请联系客服！";
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * The file name has a timestamp to the second; a file of the same name is deleted and
     * recreated empty. External storage root is used when mounted, else the app's pictures folder.
     * An IOException is only logged, and the File is still returned.
     */
    private File createImgFile() {
        String imgName = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File imgPath;
        String media = Environment.getExternalStorageState();
        if (media.equals(Environment.MEDIA_MOUNTED)) {
            imgPath = Environment.getExternalStorageDirectory();
        } else {
            imgPath = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        File file = new File(imgPath, imgName);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        photoPath = file.getAbsolutePath();
        return file;
    }


    /**
     * Decodes twice: first bounds only, to read the photo size, then with a sample size that
     * shrinks it toward the view. The view must already be laid out so its width and height are
     * known.
     */
    private void setImageBitmap() {
        int targetWidth = photoImageView.getWidth();
        int targetHeight = photoImageView.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;

        int inSampleSize = 1;
        // Uses the smaller ratio so the decoded image stays at least as large as the view on one
        // side. Example: a 4000x3000 photo in a 1000x800 view gives ratios 4 and round(3.75)=4, so
        // it decodes at about 1000x750.
        if (photoWidth > targetWidth || photoHeight > targetHeight) {
            int widthRatio = Math.round((float) photoWidth / targetWidth);
            int heightRatio = Math.round((float) photoHeight / targetHeight);
            inSampleSize = Math.min(widthRatio, heightRatio);
            Log.e("compress", "widthRatio: " + widthRatio);
        }
        Log.e("compress", "inSampleSize: " + inSampleSize);
        Log.e("compress", "targetWidth: " + targetWidth);
        Log.e("compress", "targetHeight: " + targetHeight);
        Log.e("compress", "photoWidth: " + photoWidth);
        Log.e("compress", "photoHeight: " + photoHeight);
        Log.e("compress", "photoPath: " + photoPath);
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        photoImageView.setImageBitmap(bitmap);
        Log.e("compress", "压缩后图片的大小" + (bitmap.getByteCount() / 1024)
                + "kb,宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight());
        // The same path is passed as source and destination, so the compressed image is written
        // back over the cropped file.
        if(bitmap.getWidth()>1000)
        {
            ImgUtil.compressImage(bitmap, photoPath, photoPath, inSampleSize);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("resultCode:","onActivityResult resultCode:" + resultCode + ",requestCode:" + requestCode);
        // Camera and album results both go to the cropper; the crop result then drives display and
        // recognition.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO:
                    ImgUtil.startUCrop(this, photoUri, 1, 1);
                    break;
                case PICK_PHOTO:
                    if (data != null) {
                        ImgUtil.startUCrop(this, data.getData(), 1, 1);
                    }
                    break;
                case UCrop.RESULT_ERROR:
                    ToastUtil.showMessage(getActivity(), "裁剪异常，请联系管理员！");
                    break;
                case UCrop.REQUEST_CROP:
                    photoPath = String.valueOf(UCrop.getOutput(data)).replace("file://", "");
                    Log.e("photoPath", "photoPath2:" + photoPath);
                    if(photoPath.length()>10){
                        setImageBitmap();
                        ToastUtil.showMessage(getActivity(), "地表最强的识译宝正在工作中，大概需要3秒种，请稍候！");
                        // The file is shown first and then deleted. The worker therefore finds it
                        // missing, and the handler rebuilds it from the image view before the
                        // detector runs.
                        new File(photoPath).delete(); //删除旧文件,识别时会从图片控件重新生成
                        ImgAiRead();
                        // Sent after the worker thread starts, to clear any previous result text.
                        Message message2 = new Message();
                        message2.what = 2;
                        message2.obj = "";
                        mHandler.sendMessage(message2);
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            ToastUtil.showMessage(getActivity(), "裁剪异常，请联系管理员！");
        }
    }

    public void showImgTypeMenu() {
        // A tap while the menu is open closes it. Otherwise a new list and adapter are built on
        // each opening.
        if (pop.isShowing()) {
            pop.dismiss();
        } else {
            ListView listView = new ListView(getActivity());
            SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), getImgTypeData(),
                    R.layout.item_simple_text, new String[]{"text"}, new int[]{R.id.content_tv});
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Positions 0 to 3 must stay in the same order as the getImgTypeData array and
                    // the imgType switch in ImgAiRead.
                    switch (i) {
                        case 0:
                            imgType = 0;
                            imgTypeTv.setText("植物识别");
                            break;
                        case 1:
                            imgType = 1;
                            imgTypeTv.setText("动物识别");
                            break;
                        case 2:
                            imgType = 2;
                            imgTypeTv.setText("菜品识别");
                            break;
                        case 3:
                            imgType = 3;
                            imgTypeTv.setText("车型识别");
                            break;
                    }
                    pop.dismiss();
                }
            });
            listView.setBackgroundColor(Color.WHITE);
            listView.setAdapter(simpleAdapter);
            pop.setOutsideTouchable(true);
            pop.setTouchable(true);
            pop.setContentView(listView);
            // 150 dp wide, shown 20 px below the type label. Outside touches dismiss it.
            pop.setWidth(DensityUtils.dp2px(getActivity(), 150));
            pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            pop.showAsDropDown(imgTypeTv, 0, 20);
        }
    }

    /**
     * Each entry is a map under the key "text", which the adapter binds to content_tv. Order must
     * match the imgType values 0 to 3.
     */
    private List<Map<String, Object>> getImgTypeData() {
        List<Map<String, Object>> items = new ArrayList<>();
        String[] imgTypeArray=new String[]{"植物识别","动物识别","菜品识别","车型识别"};
        for (String text:imgTypeArray){
            Map<String, Object> item = new HashMap<>();
            item.put("text", text);
            items.add(item);
        }
        return items;
    }

    /**
     * Also returns false when File construction or exists() throws, e.g. on a null path.
     */
    public boolean fileIsExists(String path) {
        try {
            File f = new File(path);
            if (!f.exists()) {
                Log.e("BaiDu", "文件不存在，path:" + path);
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 保存图片
     */
    public void saveImage(String path) {
        // The image comes from the view, not from a file, so it holds whatever the image view
        // currently displays. It is saved as JPEG at quality 50.
        Bitmap bitmap = convertViewToBitmap(photoImageView);
        FileOutputStream out = null;
        try {
            File fileImage = new File(path);
            // createNewFile does nothing if the file already exists. The stream then overwrites
            // its contents.
            fileImage.createNewFile();
            out = new FileOutputStream(fileImage);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    // Covers the path where compress or flush threw. After success the stream is
                    // already closed, and closing a FileOutputStream again has no effect.
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Measures with UNSPECIFIED specs so the view takes its content size, lays it out at that
     * size, then returns the drawing cache as the bitmap.
     */
    public static Bitmap convertViewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }
}
