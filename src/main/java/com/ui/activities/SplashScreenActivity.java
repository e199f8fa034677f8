/*
 * Starts the app by setting up the location provider, global data, the swipe game and match
 * caches, and the API manager with the base URL and saved token, before any connectivity check.
 * Offline, it shows a retry popup that keeps reappearing until a connection is found. Online, a
 * deep link is routed by onUrlParsed; without one, login options opens directly. Every screen it
 * starts clears the task, so Back never returns to the splash.
 */
package com.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melranix.R;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.syvitra.MatchesManager;
import com.syvitra.SwipegameDataManager;
import com.network.APIManager;
import com.network.DetectConnection;
import com.utils.SingleShotLocationProvider;
import com.utils.Utils;

public class SplashScreenActivity extends BaseActivity {

    View nativeapp;
    View webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SingleShotLocationProvider.getInstance().init(getApplicationContext());
        GlobalDataManager.getInstance().init(getApplicationContext());
        SwipegameDataManager.getInstance().loadSwipegameProfilesCache(getApplicationContext());
        MatchesManager.getInstance().loadProfilesFromCache(getApplicationContext());

        APIManager.getInstance().init(getApplicationContext(), getString(R.string.base_url));

        APIManager.getInstance().getSavedToken();

        // Returning here leaves the popup's retry as the only way forward.
        if (!DetectConnection.checkInternetConnection(getApplicationContext())) {
            showNoConnection();
            return;
        }

        if (!parseDeeplink()) {
            inflate();
            setup();

            Intent intent = new Intent(this, LoginOptionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void showNoConnection() {
        Utils.showNoInternetPopup(this, getString(R.string.try_again), new Utils.NoInternetRetryListener() {
            @Override
            public void onRetry() {
                if (DetectConnection.checkInternetConnection(getApplicationContext())) {
                    // As in onCreate, a deep link goes through onUrlParsed instead.
                    if (parseDeeplink()) {
                        return;
                    }
                    Intent intent = new Intent(SplashScreenActivity.this, LoginOptionsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    // Still offline, so the popup is shown again and retrying can repeat
                    // indefinitely.
                    showNoConnection();
                }
            }
        });
    }

    @Override
    protected void onUrlParsed(String receiver, String url, String type, String scenario, String profileId) {

        // A profile already held by AppUserManager sends the link to the main menu; otherwise it
        // goes to login options. In both cases url and type travel as extras.
        if ( AppUserManager.getInstance().getProfile() != null ) {
            Intent intent = new Intent(this, MainMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("url", url);
            intent.putExtra("type", type);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginOptionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("url", url);
            intent.putExtra("type", type);
            startActivity(intent);
        }



    }

    private void inflate(){
    }

    private void setup(){
    }
}
