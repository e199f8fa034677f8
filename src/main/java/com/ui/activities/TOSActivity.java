/*
 * Shows a WebView that loads the address passed as the .webviewUrlExtra extra, or the
 * terms-of-service address from resources when no such extra is present.
 */
package com.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melranix.R;

public class TOSActivity extends BaseActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);

        inflate();
        setupUi();
    }

    private void inflate() {
        webView = (WebView) findViewById(R.id.webview);
    }

    private void setupUi() {
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        // WebViewActivity opens the address it is given the same way.
        webView.loadUrl(getIntent().hasExtra(".webviewUrlExtra") ? getIntent().getStringExtra(".webviewUrlExtra") : getString(R.string.tos_url));
    }
}
