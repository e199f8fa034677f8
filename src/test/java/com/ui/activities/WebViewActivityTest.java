package com.ui.activities;

import android.content.Intent;
import android.webkit.WebView;

import com.melranix.R;
import com.testing.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTestCase {

    @Test
    public void opensTheAddressItIsGiven() {
        Intent intent = new Intent(context, WebViewActivity.class).putExtra(".webviewUrlExtra", "http://localhost:18080/tos?from=signup");
        WebViewActivity activity = start(WebViewActivity.class, intent);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("http://localhost:18080/tos?from=signup", shadowOf(webView).getLastLoadedUrl());
    }
}
