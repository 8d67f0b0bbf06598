/*
 * Checks with the server whether a newer build of the app exists and, if one does, walks the user
 * through downloading and installing it. update() posts the installed version, then parses the
 * reply on the main thread and shows an update prompt. Confirming the prompt calls downloadFile(),
 * which streams the APK to storage on an OkHttp worker thread. That thread never touches views: it
 * posts failure, progress and success codes to mHandler, which updates the download dialog. Both
 * dialogs are fields created by update(), so downloadFile() and the handler depend on update()
 * having run first.
 */
package com.talrolio.master.Util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talrolio.master.View.DownloadDialog;
import com.talrolio.master.View.UpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Describe: 检测APP升级的工具类
 */
public class UpdateUtils {

    /**
     * Used to build both dialogs, to read the installed version and to start the installer
     * activity.
     */
    private Context   mContext;
    private UpdateDialog updateDialog;
    /**
     * Shown by downloadFile() and updated only from mHandler; it stays null until update() has
     * run.
     */
    private DownloadDialog downloadDialog;

    public UpdateUtils(Context context) {
        mContext = context;
    }

    /**
     * 检测APP升级
     */
    public void update() {

        // Both dialogs are rebuilt on every check, so each call works with fresh dialogs.
        updateDialog = new UpdateDialog(mContext);
        downloadDialog = new DownloadDialog(mContext);

        // Request body is {"Source":"Android","Version":<installed version>}; if a put fails, the
        // body is sent with whatever keys were already added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Source", "Android");
            jsonObject.put("Version", GetSystem.getVersion(mContext));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());


        // The call runs on the IO scheduler, and its result is delivered on the main thread so
        // onNext can build and show dialogs directly.
        JsonUtil.getRetrofit().update(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    // A failed check shows nothing to the user.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            JSONObject fatherObject = new JSONObject(responseBody.string());
                            // A prompt appears only when Status is 200 and Data.NeedUpdate is
                            // exactly "Y"; any other reply ends the check silently.
                            if (fatherObject.getInt("Status") == 200) {
                                JSONObject dataObject = fatherObject.getJSONObject("Data");
                                // 检测是否升级
                                if ("Y".equals(dataObject.getString("NeedUpdate"))) {
                                    final String version = dataObject.getString("Version");
                                    // The server marks line breaks with "$", so "Fix A$Fix B" is
                                    // shown as two lines.
                                    final String message = dataObject.getString("Content").replace("$", "\n");
                                    final String AppUrl = dataObject.getString("AppUrl");

                                    // 强制更新
                                    String isImportant = dataObject.getString("IsImportant");

                                    // setQZGX(true) is called only when IsImportant is "Y";
                                    // otherwise the dialog keeps its own default.
                                    if ("Y".equals(isImportant)) {
                                        updateDialog.setQZGX(true);
                                    }
                                    updateDialog.setMessage(message);
                                    updateDialog.setVersion(version);
                                    updateDialog.setNoOnclickListener(new UpdateDialog.onNoOnclickListener() {
                                        @Override
                                        public void onNoClick() {
                                            updateDialog.dismiss();
                                        }
                                    });
                                    updateDialog.setYesOnclickListener(new UpdateDialog.onYesOnclickListener() {
                                        @Override
                                        public void onYesClick() {
                                            // The prompt is closed before the download starts, so
                                            // only the download dialog stays on screen.
                                            updateDialog.dismiss();
                                            // 执行下载操作
                                            downloadFile(AppUrl);
                                        }
                                    });
                                    updateDialog.show();
                                }
                            }
                        } catch (JSONException | IOException e) {
                            // A missing key or an unreadable body lands here, and no prompt is
                            // shown.
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Describe: 下载APP文件
     *
     */
    private void downloadFile(final String url) {

        Log.e("Region", "url:" + url);
        // Shown before the request is queued, so the first progress message already has a visible
        // dialog to update.
        downloadDialog.show();

        OkHttpClient mOkHttpClient = new OkHttpClient();

        Request request = new Request.Builder().url(url).build();

        Call call = mOkHttpClient.newCall(request);

        // enqueue runs the callback on an OkHttp worker thread, which is why every UI change below
        // goes through mHandler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Message message = new Message();
                message.what = DownloadFailed;
                // The exception text becomes the dialog's error message.
                message.obj = e.getMessage();
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                String path = SDCardUtils.getSDCardPath();
                InputStream input = null;
                FileOutputStream output = null;
                try {
                    // An error page, such as 404, is a failed download and is not saved.
                    if (!response.isSuccessful()) {
                        throw new IOException(response.code() + " " + response.message());
                    }
                    input = response.body().byteStream();
                    long currentLength = 0;
                    long totalLength;
                    byte[] buffer = new byte[2048];
                    totalLength = response.body().contentLength();

                    // Saves under the last URL path segment, so ".../app-release.apk" becomes
                    // "app-release.apk"; an existing file of that name is overwritten.
                    File file = new File(path, url.substring(url.lastIndexOf("/") + 1));

                    output = new FileOutputStream(file);
                    int length = -1;
                    // read returns -1 at end of stream; only the bytes actually read are written,
                    // because the last chunk is usually shorter than the 2048-byte buffer.
                    while ((length = input.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                        currentLength += length;

                        // One progress message is posted for each chunk read.
                        Message message = new Message();
                        message.what = Downloading;
                        // Float arithmetic avoids integer division, so 512000 of 2048000 bytes
                        // gives 25, not 0.
                        message.obj = (int) (currentLength * 1.0f / totalLength * 100);
                        mHandler.sendMessage(message);
                    }
                    output.flush();

                    // Sent only after the flush, so the install button refers to a completely
                    // written file.
                    Message message = new Message();
                    message.what = DownloadSucceed;
                    message.obj = file;
                    mHandler.sendMessage(message);

                    // An ACTION_VIEW intent with the APK MIME type opens the package installer;
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
                    // Activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                } catch (Exception e) {
                    // HTTP errors, stream errors, file errors and a failing startActivity all end
                    // here as a DownloadFailed message.
                    Log.e("Region", "error1:" + e.toString());
                    Message message = new Message();
                    message.what = DownloadFailed;
                    message.obj = e.getMessage();
                    mHandler.sendMessage(message);

                } finally {
                    // Each stream is closed in its own try, so a failure closing the input still
                    // lets the output close.
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.e("Region", "error2:" + e.toString());
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            Log.e("Region", "error3:" + e.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Values for Message.what that tell the handler which dialog update to make.
     */
    private static final int DownloadFailed  = -1;
    private static final int Downloading     = 0;
    private static final int DownloadSucceed = 1;
    /**
     * Created in a field initializer, so the handler binds to the Looper of the thread that
     * constructs UpdateUtils, and handleMessage runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private              Handler mHandler    = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes other than the three constants are ignored.
            switch (msg.what) {
                case DownloadFailed:
                    downloadDialog.setErrorMsg((String) msg.obj);
                    break;
                case Downloading:
                    // Unboxes the Integer percentage built in onResponse.
                    int msgObj = (int) msg.obj;
                    downloadDialog.setPersent(msgObj);
                    break;
                case DownloadSucceed:
                    // 点击安装
                    File file = (File) msg.obj;
                    downloadDialog.setInstallButton(file);
                    break;
            }
        }
    };
}
