/*
 * Lets the user take or choose a photo, crops it with UCrop and shows the cropped file scaled down
 * to fit an image view. The album button hands control to ImgUtil.choicePhoto. Permission results
 * for codes 3 and 4 then open the camera or the album. Activity results for codes 1 and 2 pass the
 * image URI into UCrop, and the crop result's path is decoded in two passes so the bitmap is
 * sampled down to roughly the view's size.
 */
package com.talrolio.master.UI;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.talrolio.master.R;
import com.talrolio.master.Util.ImgUtil;
import com.talrolio.master.Util.ToastUtil;
import com.yalantis.ucrop.UCrop;

public class AccountDataActivity extends BaseActivity {

    private Button albumButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_translation);
        initUI();
        initEvent();
        initValue();
    }

    @Override
    void initUI() {
        albumButton = findViewById(R.id.bt_trans_Photoalbum);
    }

    @Override
    void initEvent() {
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImgUtil.choicePhoto(AccountDataActivity.this);
            }
        });
    }

    @Override
    void initValue() {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, so a request counts as granted whenever its
        // first permission is.
        switch (requestCode)
        {
            //打开相机
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ImgUtil.openCamera(AccountDataActivity.this);
                } else
                {
                    ToastUtil.showMessage(AccountDataActivity.this, "只有同意相机权限,才能使用扫码功能");
                }
                break;
            //打开图库
            case 4:
                if (grantResults.length > 0 && grantResults[0] ==PackageManager.PERMISSION_GRANTED)
                {
                    //打开相册
                    ImgUtil.openAlbum(AccountDataActivity.this);
                }
                else
                {
                    ToastUtil.showMessage(AccountDataActivity.this, "选择图库需要同意权限");
                }
                break;
            default:
                break;
        }
    }

    //调用相机拍照后/打开系统相册选择图片  返回图片
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("Constraints", "onActivityResult，resultCode" + resultCode);
        ToastUtil.showMessage(getApplication(), "resultCode：" + resultCode);
        // Any non-OK result, including a cancelled crop, falls through to the failure toast.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                //调用系统相机拍照
                case 1:
                    //运用Ucrop框架 进行图片裁剪
                    ImgUtil.startUCrop(AccountDataActivity.this, ImgUtil.imageUri, 1, 1);
                    break;
                case 2:
                    //打开系统相册回调处理
                    if (data != null) {
                        try {
                            ImgUtil.startUCrop(AccountDataActivity.this, data.getData(), 1, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.showMessage(getApplication(), "图片选择失败");
                        }
                    }
                    break;
                //裁剪完回调返回
                case UCrop.REQUEST_CROP:
                    //裁剪后图片的uri
                    final Uri resultUri = UCrop.getOutput(data);
                    ToastUtil.showMessage(getApplication(), "resultUri:" + resultUri.toString());
                    setImageBitmap(resultUri.toString());
                    break;
            }
        } else {
            ToastUtil.showMessage(getApplication(), "图片选择失败");
        }
    }

    private void setImageBitmap(String photoPath){
        // Turns a file URI string into a plain filesystem path for BitmapFactory; strings with
        // other schemes pass through unchanged.
        photoPath = photoPath.replace("file://","");
        Log.e("photoPath","photoPath2:"+photoPath);
        ImageView iv_queryImg=findViewById(R.id.iv_img_chose);
        // Target size is whatever the view currently measures.
        int w = iv_queryImg.getWidth();
        int h = iv_queryImg.getHeight();
        //设置只是加载图片参数，不加载图片到内存中
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // First pass only fills outWidth and outHeight; no pixels are decoded and the returned
        // bitmap is null.
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath,opts);
        // Example: a 4000x3000 image in a 1000x800 view gives factors 4.0 and 3.75, both round to
        // 4, so the image decodes at 1000x750.
        float widthFactor = (float) opts.outWidth / w;
        float heightFactor = (float) opts.outHeight / h;
        int sampleSize = 1;
        // Images that fit inside the view in both directions keep a sample size of 1.
        if(opts.outWidth > w || opts.outHeight > h)
            sampleSize = Math.min(Math.round(widthFactor), Math.round(heightFactor));
        opts.inSampleSize = sampleSize;
        //加载图片到内存
        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(photoPath,opts);
        iv_queryImg.setImageBitmap(bitmap);
    }
}
