package com.velnevo;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;

/**
 * Basic shared preferences helper class. Used for storing simple values in a persistent DB.
 * Note: none of the methods is executed on another thread, values are retrieved synchronously.
 */
public class SharedPreferencesHelper {

    /**
     * Every helper here reads and writes this one private preferences file, so a value is only
     * found again through the same file name and key.
     */
    public static final String DEFAULT_PREFERENCES_NAME = ".defaultSharedPreferences";
    public static final String PUSH_TOKEN_KEY = ".pushToken";
    public static final String IS_LOGGED_IN_FLAG_KEY = ".isLoggedIn";
    public static final String PROFILE_KEY = ".profileKey";
    public static final String USER_KEY = ".userKey";
    public static final String FACEBOOK_ID_KEY = ".facebookId";
    public static final String ADD_PROFILE_SWIPE_COUNT = "..addProfileSwipeCountKey";
    public static final String DISCOVERY_PROFILES_KEY = ".discoverydProfilesIds";
    public static final String SWIPEGAME_PROFILES_KEY = ".swipegameProfilesIds";
    public static final String DISCOVERY_MARK_DELETE_KEY = ".discoverydProfilesForDelete";
    /**
     * Holds a %s placeholder, so it must go through String.format with an identifier before use as
     * a key; each identifier then gets its own entry.
     */
    public static final String CHAT_CACHE_KEY = ".convertsationCache_%s";
    public static final String SAVED_PROFILES_KEY = ".cachedProfiles";
    public static final String MATCHED_PROFILES_KEY = ".matchedProfilesIds";
    public static final String DISCOVERY_COUNTDOWN_TIMER_KEY = ".discoverydTimestasmp";
    public static final String SWIPEGAME_FILTER_KEY = ".swipegameFilter";
    public static final String WEBVIEW_URL_KEY = ".webviewURL";
    public static final String DISCOVERY_PROFILES_LEFT_KEY = ".discoverydLeft";
    public static final String SWIPED_RIGHT_CONFIRM_FLAG = ".swipedRightConfirmed";
    public static final String SWIPED_LEFT_CONFIRM_FLAG = ".swipedLeftConfirmed";
    private static final String KEYSTORE_ALIAS = "hookupsCityAliasz";

    private static KeyStore keyStore;

    /**
     * Save a boolean value into persistent storage
     *
     * @param context context to perform this action
     * @param key     value key
     * @param value   value to store
     */
    public static void saveBoolean(Context context, String key, boolean value) {
        // A null context makes the save a silent no-op: nothing is written and the caller is not
        // told.
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        // commit() writes to disk on the calling thread and returns only once the write is done,
        // so a read right after sees the value.
        edit.commit();
    }

    /**
     * Retrieves a boolean value from the persistent storage
     *
     * @param context      context to perform this action
     * @param key          value key
     * @param defaultValue value to return if there is no entry for the key
     * @return the stored value, or defaultValue
     */
    public static boolean getSavedBoolean(Context context, String key, boolean defaultValue) {
        // A null context returns defaultValue, which cannot be told apart from a missing key.
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException if the key holds a value of another type, so
        // a key saved with saveString cannot be read here.
        return pref.getBoolean(key, defaultValue);

    }

    /**
     * Save a string value into persistent storage
     *
     * @param context context to perform this action
     * @param key     value key
     * @param value   value to store
     */
    public static void saveString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        // Passing a null value to putString removes the key, after which getSavedString returns
        // its defaultValue.
        edit.commit();
    }

    /**
     * Retrieves a string value from the persistent storage
     *
     * @param context      context to perform this action
     * @param key          value key
     * @param defaultValue value to return if there is no entry for the key
     * @return the stored value, or defaultValue
     */
    public static String getSavedString(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);

    }

    /**
     * Save an integer value into persistent storage
     *
     * @param context context to perform this action
     * @param key     value key
     * @param value   value to store
     */
    public static void saveInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * Retrieves an integer value from the persistent storage
     *
     * @param context      context to perform this action
     * @param key          value key
     * @param defaultValue value to return if there is no entry for the key
     * @return the stored value, or defaultValue
     */
    public static int getSavedInt(Context context, String key, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Int and long entries are distinct types; a key saved with saveLong makes this call throw
        // ClassCastException.
        return pref.getInt(key, defaultValue);
    }

    /**
     * Save a long value into persistent storage
     *
     * @param context context to perform this action
     * @param key     value key
     * @param value   value to store
     */
    public static void saveLong(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    /**
     * Retrieves a long value from the persistent storage
     *
     * @param context      context to perform this action
     * @param key          value key
     * @param defaultValue value to return if there is no entry for the key
     * @return the stored value, or defaultValue
     */
    public static long getSavedLong(Context context, String key, long defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // A key saved with saveInt makes this call throw ClassCastException rather than widening
        // to long.
        return pref.getLong(key, defaultValue);
    }

}
