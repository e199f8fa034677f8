/*
 * Keeps app-wide session state in one shared instance: the context and image loader set by init,
 * the last known location with its update time, the swipe filter, a rating swipe count and the
 * onboarding type. On logout it clears each manager's cache, the login flag and the saved token.
 * The filter is stored per profile id in shared preferences, so it depends on AppUserManager
 * holding a profile and on init having stored a context.
 */
package com.syvitra;

import android.content.Context;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.chat.ConversationHelper;
import com.zenmenia.SwipegameFilter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.grid.DiscoverManager;
import com.network.APIManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.velnevo.SharedPreferencesHelper;
import com.squareup.picasso.Picasso;
import com.zentera.CentralProfilesCache;
import com.utils.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GlobalDataManager {
    private static final GlobalDataManager ourInstance = new GlobalDataManager();

    public static GlobalDataManager getInstance() {
        return ourInstance;
    }

    // VARIABLES & METHODS-----------------------------------------

    private static final int RATE_US_COUNT = 30;

    Context context;
    private Location location;
    private SwipegameFilter swipegameFilter;
    private long lastLocationUpdateTime = 0;
    private int ratingSwipes = RATE_US_COUNT;
    private Picasso picasso;
    private String onboardingType;

    private GlobalDataManager() {
    }

    /**
     * The image loader is built only on the first call; later calls replace the stored context but
     * keep the same loader.
     */
    public void init(Context context) {
        this.context = context;
        if (picasso == null) {
            picasso = new Picasso.Builder(context).build();
        }
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
        // Stamped in milliseconds since the epoch, even when the new location is null.
        lastLocationUpdateTime = System.currentTimeMillis();
    }

    /**
     * Clears the chat, swipe, match, discover and central profile caches, then marks the session
     * logged out and saves an empty API token; location is the only field of this object that is
     * reset here.
     */
    public void logout(Context context) {

        ConversationHelper.getInstance().clearCache();
        SwipegameDataManager.getInstance().clearSwipegameData(context);
        MatchesManager.getInstance().clearProfileCache(context);
        DiscoverManager.getInstance().clearCache(context);
        CentralProfilesCache.getInstance().clearProfileCache(context);
        SharedPreferencesHelper.saveBoolean(context, ".isLoggedIn", false);
        APIManager.getInstance().saveToken("");

        location = null;
        System.gc();
    }

    public void clearPushToken(Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", "");

        // Sends an empty token with PUT; both outcomes are ignored, so a failed request is not
        // retried.
        APIRequest request = new APIRequest(Request.Method.PUT, "api/v1/me/device", params, true);
        request.run(context, new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(VolleyError error) {
            }
        });
    }

    public SwipegameFilter getSwipegameFilter() {
        return swipegameFilter;
    }

    public void setSwipegameFilter(SwipegameFilter filter) {
        this.swipegameFilter = filter;
    }

    public void saveSwipegameFilter() {
        // The key ends with the current profile id, so each profile keeps its own filter; a
        // profile must be set before this is called.
        SharedPreferencesHelper.saveString(context, ".swipegameFilter" + AppUserManager.getInstance().getProfile().getId(), new Gson().toJson(swipegameFilter));
    }

    public void loadSwipegameFilter() {
        if (AppUserManager.getInstance().getProfile() == null) {
            return;
        }

        String filter = SharedPreferencesHelper.getSavedString(context, ".swipegameFilter" + AppUserManager.getInstance().getProfile().getId(), null);
        // With no saved value, a fresh filter is built from the profile; otherwise the stored JSON
        // is decoded.
        if (Utils.isNullOrEmpty(filter)) {
            swipegameFilter = new SwipegameFilter(AppUserManager.getInstance().getProfile());
        } else {
            Type type = new TypeToken<SwipegameFilter>() {
            }.getType();
            this.swipegameFilter = new Gson().fromJson(filter, type);
        }
    }

    public Picasso getPicasso() {
        return picasso;
    }

    public long getLastLocationUpdateTime() {
        return lastLocationUpdateTime;
    }


    public int getRatingSwipes() {
        return ratingSwipes;
    }

    public void setRatingSwipes(int ratingSwipes) {
        this.ratingSwipes = ratingSwipes;
    }

    public boolean useMaterialOnboardingFlow() {
        // The constant comes first in the comparison, so a null type yields false.
        return "material".equals(onboardingType);
    }

    public void setOnboardingType(String type) {
        onboardingType = type;
    }
}
