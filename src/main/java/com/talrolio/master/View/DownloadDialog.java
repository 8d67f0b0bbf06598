/*
 * Builds a non-cancellable dialog that the caller moves through three states. setPersent updates
 * the bar and text while downloading, setErrorMsg reports a failure, and setInstallButton marks
 * completion. Only the error state makes the dialog cancellable, so back and outside taps do
 * nothing until a failure is reported.
 */
package com.talrolio.master.View;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrolio.master.R;

import java.io.File;

/**
 * Shows the download of a new version, then offers to install it.
 */
public class DownloadDialog extends Dialog {

    private ProgressBar downloadPb;
    private TextView percentTv;
    private Button installBt;

    public DownloadDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_download);
        setCancelable(false);
        downloadPb = findViewById(R.id.download_pb);
        percentTv = findViewById(R.id.percent_tv);
        installBt = findViewById(R.id.install_bt);
    }

    public void setPersent(int persent) {
        downloadPb.setProgress(persent);
        // For example, 45 sets the bar to 45 and shows "正在下载:45%".
        percentTv.setText("正在下载:" + persent + "%");
    }

    public void setErrorMsg(String errorMsg) {
        percentTv.setText("下载失败:" + errorMsg);
        // Made cancellable here so the user can close the dialog once the download has failed.
        setCancelable(true);
    }

    public void setInstallButton(final File file) {
        percentTv.setText("下载完成");
        installBt.setVisibility(View.VISIBLE);
        installBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // The intent opens the file with the package-archive type for installation;
                // NEW_TASK lets it start from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
    }
}
