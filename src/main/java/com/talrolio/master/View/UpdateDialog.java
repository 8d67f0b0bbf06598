/*
 * Shows a found version and its notes with two buttons. The caller sets the texts, chooses whether
 * the update is forced, and supplies what each button does through the two one-method interfaces.
 * Neither button closes the dialog by itself, so a listener must dismiss it when that is wanted.
 */
package com.talrolio.master.View;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrolio.master.R;

/**
 * Offers a new version: its number and what it changes, with "update now" and "later".
 */
public class UpdateDialog extends Dialog {

    private TextView versionTv, messageTv;
    private Button yesBt, noBt;

    public UpdateDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_update);
        versionTv = findViewById(R.id.version_tv);
        messageTv = findViewById(R.id.message_tv);
        yesBt = findViewById(R.id.yes_bt);
        noBt = findViewById(R.id.no_bt);
    }

    public void setMessage(String message) {
        messageTv.setText(message);
    }

    public void setVersion(String version) {
        versionTv.setText("发现新版本:" + version);
    }

    /**
     * A forced update (强制更新) can't be put off: "later" is hidden and the dialog can't be cancelled.
     */
    public void setQZGX(boolean qzgx) {
        noBt.setVisibility(qzgx ? View.GONE : View.VISIBLE);
        setCancelable(!qzgx);
    }

    public void setYesOnclickListener(final onYesOnclickListener listener) {
        yesBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each call wraps the listener in a new click handler, so setting it again
                // replaces the previous one.
                listener.onYesClick();
            }
        });
    }

    public void setNoOnclickListener(final onNoOnclickListener listener) {
        noBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNoClick();
            }
        });
    }

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }
}
