/*
 * Gets a picture into a photo screen. choicePhoto asks whether to use the camera or the album, the
 * WithCheck methods request the matching permission first, and the open methods start the system
 * picker with the request codes above. The camera writes to a new file whose Uri is kept in the
 * static imageUri, so it is still available after the camera returns. startUCrop then crops a
 * chosen Uri into a new cache file at a fixed aspect ratio.
 */
package com.talrolio.master.Util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera, album and crop steps of the photo screens. Request codes: 1 camera, 2 album, 3 and 4
 * the camera and storage permissions; the crop comes back as UCrop.REQUEST_CROP.
 */
public class ImgUtil {

    /**
     * Shared by all callers and overwritten by each openCamera, so only the latest shot's Uri is
     * kept.
     */
    public static Uri imageUri;

    public static void openCamera(Activity activity) {
        // The file name carries the current time in milliseconds, so each shot gets a new file in
        // the app's external cache.
        File file = new File(activity.getExternalCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        imageUri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full picture to this Uri instead of returning it
        // in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        activity.startActivityForResult(intent, 1);
    }

    public static void openAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 2);
    }

    public static void openCameraWithCheck(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When the permission is missing nothing opens now; the answer comes back to the
            // activity's permission callback with code 3, and the camera has to be opened from
            // there.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 3);
        } else {
            openCamera(activity);
        }
    }

    public static void openAlbumWithCheck(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
        } else {
            openAlbum(activity);
        }
    }

    public static void choicePhoto(final Activity activity) {
        new AlertDialog.Builder(activity).setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the camera; any other choice goes to the album.
                if (which == 0) {
                    openCameraWithCheck(activity);
                } else {
                    openAlbumWithCheck(activity);
                }
            }
        }).show();
    }

    public static void startUCrop(Activity activity, Uri sourceUri, int ratioX, int ratioY) {
        ofCrop(activity, sourceUri, ratioX, ratioY).start(activity);
    }

    public static void startUCrop(Fragment fragment, Uri sourceUri, int ratioX, int ratioY) {
        // This overload starts the crop through the fragment, so the result goes to the fragment's
        // onActivityResult and not the activity's.
        ofCrop(fragment.getContext(), sourceUri, ratioX, ratioY).start(fragment.getContext(), fragment);
    }

    private static UCrop ofCrop(Context context, Uri sourceUri, int ratioX, int ratioY) {
        Uri destinationUri = Uri.fromFile(new File(context.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg"));
        // A ratio of 1, 1 gives a square crop; the output name carries the time, so successive
        // crops get separate files.
        return UCrop.of(sourceUri, destinationUri).withAspectRatio(ratioX, ratioY);
    }

    /**
     * Writes the bitmap, already decoded from srcPath at inSampleSize, as a JPEG to destPath.
     */
    public static void compressImage(Bitmap bitmap, String srcPath, String destPath, int inSampleSize) {
        Log.e("compress", "srcPath: " + srcPath + ", inSampleSize: " + inSampleSize);
        try {
            FileOutputStream output = new FileOutputStream(destPath);
            // Encodes as JPEG at quality 80; srcPath and inSampleSize are only logged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            output.close();
        } catch (IOException e) {
            // A write failure is printed and swallowed, so the caller is not told whether destPath
            // was written.
            e.printStackTrace();
        }
    }
}
