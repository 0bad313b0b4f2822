/*
 * Shows a full-screen WebView and loads the privacy and legal page only when the content extra is
 * Legal.
 */
package com.jalralin.instagramfit;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.jalralin.instagramfit.data.Constants;

/**
 * Shows a settings web page chosen by the "content" extra; SettingActivity passes "Legal".
 */
public class SettingWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Any other or missing value leaves the page blank; comparing from the constant's side
        // keeps a null extra from throwing.
        if ("Legal".equals(getIntent().getStringExtra("content"))) {
            webView.loadUrl(Constants.CLOUD_PRIVACY_LEGAL_URL);
        }
    }
}
