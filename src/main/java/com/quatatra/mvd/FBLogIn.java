package com.quatatra.mvd;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Facebook's mobile log-in page in a WebView. The cookie store it shares with FloatingWindow's
 * WebView lets the service read the video page once the user has signed in.
 */
public class FBLogIn extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://m.facebook.com/login");
        setContentView(webView);
    }
}
