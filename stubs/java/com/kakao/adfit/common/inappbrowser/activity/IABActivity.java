// Stand-in for the AdFit SDK's in-app browser: a WebView that loads the "inAppBrowserUrl" extra.
package com.kakao.adfit.common.inappbrowser.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class IABActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("inAppBrowserUrl"));
    }
}
