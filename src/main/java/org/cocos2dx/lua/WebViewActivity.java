/*
 * Shows one full-screen WebView with JavaScript enabled and loads the URL from the starting
 * intent's urlString extra. The plain WebViewClient keeps link navigation inside this view.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 游戏内网页: 加载 intent 的 "urlString"
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("urlString"));
    }
}
