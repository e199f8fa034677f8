/*
 * Holds the signed-in user and profile in one shared instance, and saves or restores both as JSON
 * in shared preferences. Setting a profile also warms the image cache with its first picture and
 * reloads that profile's swipe filter. Restoring from preferences goes through the same setter, so
 * a restored profile gets the same side effects.
 */
package com.syvitra;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnevo.SharedPreferencesHelper;
import com.zentera.Profile;
import com.zentera.User;
import com.utils.NetworkImageWrapper;

import java.lang.reflect.Type;

public class AppUserManager {
    private static final AppUserManager ourInstance = new AppUserManager();

    public static AppUserManager getInstance() {
        return ourInstance;
    }

    // VARIABLES & METHODS------------------------------------------

    private AppUserManager() {
    }

    private User user;
    private Profile profile;

    public Profile getProfile() {
        return profile;
    }

    /**
     * The field is assigned before loadSwipegameFilter runs because that call reads the profile
     * back through getInstance to build its key; with a null profile the preload is skipped and
     * the filter load returns early.
     */
    public void setProfile(Context context, Profile profile) {
        this.profile = profile;
        if (profile != null && !profile.getImages().isEmpty()) {
            NetworkImageWrapper.preloadImage(context, profile.getImages().get(0).getUrl());
        }
        GlobalDataManager.getInstance().loadSwipegameFilter();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void cacheUserProfile(Context context) {
        String resultProfile = new Gson().toJson(profile);
        String resultUser = new Gson().toJson(user);

        SharedPreferencesHelper.saveString(context, ".profileKey", resultProfile);
        SharedPreferencesHelper.saveString(context, ".userKey", resultUser);
    }

    /**
     * With nothing stored, the empty default parses to null, so fields already set are left as
     * they are rather than cleared.
     */
    public void getCachedUserProfile(Context context) {
        String resultProfile = SharedPreferencesHelper.getSavedString(context, ".profileKey", "");
        String resultUser = SharedPreferencesHelper.getSavedString(context, ".userKey", "");

        Type profileType = new TypeToken<Profile>() {
        }.getType();
        Type userType = new TypeToken<User>() {
        }.getType();

        Profile storedProfile = new Gson().fromJson(resultProfile, profileType);
        User storedUser = new Gson().fromJson(resultUser, userType);
        if (storedProfile != null) {
            setProfile(context, storedProfile);
        }

        if (storedUser != null) {
            setUser(storedUser);
        }
    }
}
