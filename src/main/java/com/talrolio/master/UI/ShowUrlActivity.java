/*
 * Shows a web page whose title and address come from the starting Intent's "title" and "url"
 * extras, with a toolbar back arrow that closes the screen.
 */
package com.talrolio.master.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talrolio.master.R;

public class ShowUrlActivity extends BaseActivity{
    private TextView titleTv;
    private Toolbar toolbar;
    private WebView mWebView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_url);
        initUI();
        initEvent();
        initValue();
    }

    @Override
    void initUI() {
        toolbar=findViewById(R.id.common_toolbar);
        titleTv=findViewById(R.id.common_title_tv);
        mWebView=findViewById(R.id.id_webview);
    }

    @Override
    void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowUrlActivity.this.finish();
            }
        });
    }

    @Override
    void initValue() {
        Intent intent=getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
        // If the caller left out the title extra, TextView treats the null as empty text.
        titleTv.setText(title);
        loadUrl(url);
    }


    /**
     * Loads the page, then installs a WebViewClient. The client reloads every clicked link in this
     * same WebView and returns true to mark it handled, so navigation stays inside this screen.
     */
    private void loadUrl(String url){
        mWebView.loadUrl(url);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }
}
