package com.ui.activities;

/**
 * Opens the URL passed in the ".webviewUrlExtra" extra, as TOSActivity opens its fixed one.
 * NUPActivity starts it with the sign-up's "auto" address for non-native labels.
 */
public class WebViewActivity extends TOSActivity {
}
