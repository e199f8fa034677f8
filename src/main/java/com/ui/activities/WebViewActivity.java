package com.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melranix.R;

/**
 * Opens the URL passed in the ".webviewUrlExtra" extra in a WebView, the way TOSActivity opens its
 * fixed URL. NUPActivity starts it with the sign-up's "auto" address for non-native labels.
 */
public class WebViewActivity extends BaseActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        inflate();
        setupUi();
    }

    private void inflate() {
        webView = (WebView) findViewById(R.id.webview);
    }

    private void setupUi() {
        // A plain WebViewClient keeps link taps inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(".webviewUrlExtra");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
