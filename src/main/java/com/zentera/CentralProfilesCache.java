/*
 * Keeps one shared in-memory map of profiles keyed by profile id and mirrors it to a single JSON
 * string in shared preferences under ".cachedProfiles". Each add rewrites the whole map, so a
 * duplicate id replaces the earlier profile and is saved at once. loadCache replaces the map with
 * the saved copy and falls back to an empty map. Changes made through getCachedProfiles or
 * setCachedProfiles are saved only when saveCache runs.
 */
package com.zentera;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnevo.SharedPreferencesHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CentralProfilesCache {
    private static final CentralProfilesCache ourInstance = new CentralProfilesCache();

    private Map<String, Profile> cachedProfiles = new HashMap<>();

    public static CentralProfilesCache getInstance() {
        return ourInstance;
    }

    private CentralProfilesCache() {
    }

    public Profile getProfile(String id) {
        // Returns null both for an unknown id and when the map has been set to null.
        if (cachedProfiles != null && cachedProfiles.containsKey(id)) {
            return cachedProfiles.get(id);
        }

        return null;
    }

    public void addProfilesToCache(Context context, List<Profile> profiles) {
        if (cachedProfiles == null)
            cachedProfiles = new HashMap<>();

        for (Profile profile : profiles)
            cachedProfiles.put(profile.getId(), profile);

        // Serialises the whole map, not just the new entries, so the cost grows with the cache
        // size.
        String cachedProfilesJson = new Gson().toJson(cachedProfiles);
        SharedPreferencesHelper.saveString(context, ".cachedProfiles", cachedProfilesJson);
    }

    public void addProfileToCache(Context context, Profile profile) {
        if (cachedProfiles == null)
            cachedProfiles = new HashMap<>();

        cachedProfiles.put(profile.getId(), profile);

        String cachedProfilesJson = new Gson().toJson(cachedProfiles);
        SharedPreferencesHelper.saveString(context, ".cachedProfiles", cachedProfilesJson);
    }

    public Map<String, Profile> getCachedProfiles() {
        return cachedProfiles;
    }

    public void setCachedProfiles(Map<String, Profile> cachedProfiles) {
        this.cachedProfiles = cachedProfiles;
    }

    public void loadCache(final Context context) {
        // An empty default makes Gson's fromJson return null, which the check below turns into an
        // empty map.
        String cachedProfilesJson = SharedPreferencesHelper.getSavedString(context, ".cachedProfiles", "");

        Type type = new TypeToken<HashMap<String, Profile>>() {
        }.getType();

        cachedProfiles = new Gson().fromJson(cachedProfilesJson, type);
        if (cachedProfiles == null)
            cachedProfiles = new HashMap<>();
    }

    public void saveCache(final Context context) {
        String cachedProfilesJson = new Gson().toJson(cachedProfiles);

        SharedPreferencesHelper.saveString(context, ".cachedProfiles", cachedProfilesJson);
    }

    public void clearProfileCache(final Context context) {
        // Expects a non-null map; the cleared map is then saved, so the stored JSON becomes an
        // empty object.
        cachedProfiles.clear();
        saveCache(context);
    }
}
