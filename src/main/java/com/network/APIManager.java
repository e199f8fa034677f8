/*
 * Holds shared network state for the request classes: the base URL, the Volley queue, the auth
 * token and a browser User-Agent string. getInstance creates one instance lazily. init must run
 * before the queue or token storage is used, because both read the stored context. The token is
 * kept in memory and in private shared preferences; getSavedToken loads it and saveToken writes
 * it.
 */
package com.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class APIManager {
    private static final String NETWORK_PREFERENCES_NAME = ".defaultSharedPreferences";
    public static final String AUTH_TOKEN_KEY = ".authToken";
    /**
     * Empty until init is called. APIRequest and the photo uploader put it in front of relative
     * paths.
     */
    private String baseUrl = "";
    private Context context;
    private RequestQueue requestQueue;
    private static APIManager ourInstance;
    private String token;
    private String userAgentString;

    private APIManager() {
    }

    public void init(Context context, String baseURL) {
        this.context = context;
        this.baseUrl = baseURL;
        try {
            // Building a WebView can throw. The value then stays null, and APIRequest leaves out
            // the User-Agent header.
            userAgentString = new WebView(context).getSettings().getUserAgentString();
        } catch (Exception ex) {
        }

    }

    public String getBaseUrl() {
        return baseUrl;
    }


    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public static APIManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new APIManager();
        }
        return ourInstance;
    }

    public String getToken() {
        return token;
    }

    /**
     * Copies the stored token into memory. A missing key or any error leaves an empty string.
     * Until this method or saveToken runs, getToken returns null.
     */
    public void getSavedToken() {
        try {
            SharedPreferences preferences = context.getSharedPreferences(NETWORK_PREFERENCES_NAME, Context.MODE_PRIVATE);
            token = preferences.getString(AUTH_TOKEN_KEY, "");
        } catch (Exception e) {
            e.printStackTrace();
            token = "";
        }
    }

    public void saveToken(String authToken) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                NETWORK_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(AUTH_TOKEN_KEY, authToken);
        editor.commit();
        token = authToken;
    }

    public String getUserAgentString() {
        return userAgentString;
    }
}
