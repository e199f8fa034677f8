// Stand-in for com.facebook.login.LoginManager from the Facebook SDK, which can't be had here.
// Facebook sign-in can't be reached here: a login is granted at once, with a token made locally.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** The callback that receives the next login results; it replaces the one registered before. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Grants every asked permission (a comma-separated entry counts as several, as Facebook joins
     * the scopes with commas), makes the new token the current one, and then, on the main thread,
     * hands it to the registered callback's onSuccess.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Set<String> granted = new HashSet<>();
        for (String permission : permissions) {
            for (String part : permission.split(",")) {
                if (!part.trim().isEmpty()) granted.add(part.trim());
            }
        }
        final FacebookCallback<LoginResult> callback = this.callback;
        final AccessToken accessToken = new AccessToken(UUID.randomUUID().toString().replace("-", ""), granted);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(accessToken);
                if (callback != null) callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }
}
