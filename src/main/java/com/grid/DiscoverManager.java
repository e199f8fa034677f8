/*
 * Profile ids are kept here while the Profile objects themselves live in CentralProfilesCache, and
 * the ids are written to shared preferences as JSON. init loads that saved state, removes ids
 * marked for deletion, and once the countdown has passed filters and shuffles the rest.
 * fetchProfiles appends new ids and reads countdownEnd and left from the response meta. Each
 * outcome is reported through EventBus as started, fetched or failed. Swipes wait in a queue until
 * sendSwipes posts them one request at a time, and a swipe whose request fails goes back into the
 * queue.
 */
package com.grid;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.velnevo.SharedPreferencesHelper;
import com.squareup.picasso.Picasso;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;
import com.zentera.Swipe;
import com.zentera.SwipeType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton that keeps the ids of the profiles shown on the discover tab
 * and sends the user's swipes on them.
 */

public class DiscoverManager {
    public static final int PAGE_SIZE = 20;
    private static final String PROFILE_RELATIONS_ENDPOINT = "api/v1/me/profile/relations";
    private static final DiscoverManager ourInstance = new DiscoverManager();
    /**
     * Holds ids in display order. It stays null until loadCache, fetchProfiles or clearCache
     * assigns it, so readers check for null.
     */
    private ArrayList<String> discoverProfiles;
    private ArrayList<String> ignoreProfiles;
    /**
     * Ids that were held when the server timestamp advanced. They stay visible for the current
     * session and are purged at the next init; this list is saved across restarts.
     */
    private ArrayList<String> markForDelete;
    /**
     * Server timestamp, compared with System.currentTimeMillis in init. The default of -1 counts
     * as already passed.
     */
    private long countdownEnd;
    /**
     * Remaining count taken from the response meta; the default is 100. When it is zero or less,
     * an unforced fetchProfiles is refused.
     */
    private int left;
    private List<Swipe> cachedSwipes;

    public static DiscoverManager getInstance() {
        return ourInstance;
    }

    private DiscoverManager() {
    }

    /**
     * loadCache must run first because it replaces all in-memory state. The purge and the expiry
     * filter then work on the saved lists.
     */
    public void init(Context context) {
        loadCache(context);

        // Each marked id removes only its first occurrence because of the break. The list is then
        // cleared and saved so the purge does not repeat on the next init.
        if (markForDelete != null && !markForDelete.isEmpty()) {
            for (String profileId : markForDelete) {
                for (Iterator<String> iterator = discoverProfiles.iterator(); iterator.hasNext(); ) {
                    String id = iterator.next();
                    if (id.equals(profileId)) {
                        iterator.remove();
                        break;
                    }
                }
            }
            markForDelete.clear();
            saveCache(context);
        }

        // With the default countdownEnd of -1 this condition is always true, so freshly installed
        // state is filtered and shuffled.
        if (discoverProfiles != null && System.currentTimeMillis() > countdownEnd) {
            for (Iterator<String> iterator = discoverProfiles.iterator(); iterator.hasNext(); ) {
                String id = iterator.next();
                Profile profile = CentralProfilesCache.getInstance().getProfile(id);
                // An id without a cached profile is kept, as getProfiles skips it.
                int relation = profile == null ? 0 : profile.getRelation();
                // drop profiles the user already has a relation with
                if ((relation & 3) != 0) {
                    iterator.remove();
                }
            }
            // Shuffling only happens after expiry, so the order stays stable while the countdown
            // runs. The new order is not saved here.
            Collections.shuffle(discoverProfiles);
        }
    }

    public void fetchProfiles(final Context context, boolean forceFetch) {
        // An unforced call with nothing left posts the failure event straight away and makes no
        // request.
        if (!forceFetch && left <= 0) {
            EventBus.getDefault().post(new DiscoverProfilesFetchFailed());
            return;
        }

        EventBus.getDefault().post(new DiscoveryFetchStarted());

        if (discoverProfiles == null) {
            discoverProfiles = new ArrayList<>();
        }

        if (ignoreProfiles == null) {
            ignoreProfiles = new ArrayList<>();
        }

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("scope", "discover");
        // Holds at most the last 100 ids. With 130 ids, startIndex is 30 and ids 30 to 129 are
        // sent. With 30 ids, slots 0 to 29 are filled and the remaining slots stay null.
        String[] ignoreArray = new String[100];
        if (discoverProfiles != null && !discoverProfiles.isEmpty()) {
            int endIndex = discoverProfiles.size();
            int startIndex = Math.max(0, discoverProfiles.size() - ignoreArray.length);
            ignoreArray = discoverProfiles.subList(startIndex, endIndex).toArray(ignoreArray);
        }
        queryParams.put("ignore", ignoreArray);
        APIRequest apiRequest = new APIRequest(Request.Method.GET, "api/v1/profiles", queryParams, true);
        apiRequest.run(context, new TypedAPIRequestListener<BaseResponse<ArrayList<Profile>>>(new TypeToken<BaseResponse<ArrayList<Profile>>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<ArrayList<Profile>> data) {

                // Numbers in meta arrive as Double, so each one is cast and then narrowed.
                if (data.meta != null) {
                    if (data.meta.containsKey("timestamp")) {
                        long timestamp = ((Double) data.meta.get("timestamp")).longValue();
                        // When the timestamp advances, every id held so far is marked. This runs
                        // before the new profiles are appended below, so the fresh ids are not
                        // marked.
                        if (countdownEnd < timestamp) {
                            if (markForDelete == null) {
                                markForDelete = new ArrayList<>();
                            }

                            for (String id : discoverProfiles) {
                                markForDelete.add(id);
                            }
                        }
                        countdownEnd = timestamp;
                    }

                    if (data.meta.containsKey("left")) {
                        left = ((Double) data.meta.get("left")).intValue();
                    }
                }

                // If data is null, the meta changes above stay in memory only: nothing is saved
                // and no fetched event is posted.
                if (data.data != null) {
                    for (Profile profile : data.data) {
                        // Ids are appended without a duplicate check.
                        discoverProfiles.add(profile.getId());
                        // Prefetches each profile's first image at 200x200; a profile without
                        // images has nothing to prefetch.
                        if (profile.getImages() != null && !profile.getImages().isEmpty()) {
                            Picasso.with(context).load(profile.getImages().get(0).getUrl()).resize(200, 200).fetch();
                        }
                    }

                    // The profiles are cached before the event is posted, so listeners calling
                    // getProfiles can resolve the new ids.
                    CentralProfilesCache.getInstance().addProfilesToCache(context, data.data);
                    saveCache(context);
                    EventBus.getDefault().post(new DiscoverProfilesFetchedEvent());
                }
            }


            @Override
            public void onFailed(VolleyError error) {

                // The error body is parsed with the success shape so that its meta still updates
                // countdownEnd and left. A failure event is posted on every path, including when
                // parsing throws. These meta updates are not saved.
                if (error != null && error.networkResponse != null) {
                    try {
                        String result = new String(error.networkResponse.data);
                        Type responseType = new TypeToken<BaseResponse<ArrayList<Profile>>>() {
                        }.getType();
                        BaseResponse<ArrayList<Profile>> response = new Gson().fromJson(result, responseType);

                        if (response.meta != null) {
                            if (response.meta.containsKey("timestamp")) {
                                long timestamp = ((Double) response.meta.get("timestamp")).longValue();
                                if (countdownEnd < timestamp) {
                                    if (markForDelete == null) {
                                        markForDelete = new ArrayList<>();
                                    }
                                    for (String id : discoverProfiles) {
                                        markForDelete.add(id);
                                    }
                                }
                                countdownEnd = timestamp;
                            }

                            if (response.meta.containsKey("left")) {
                                left = ((Double) response.meta.get("left")).intValue();
                            }
                        }

                        EventBus.getDefault().post(new DiscoverProfilesFetchFailed());
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new DiscoverProfilesFetchFailed());
                    }
                } else {
                    EventBus.getDefault().post(new DiscoverProfilesFetchFailed());
                }
            }
        });

    }

    /**
     * Resolves the ids in order through CentralProfilesCache and skips any id with no cached
     * profile. Returns a new list each time, which is empty when nothing is held.
     */
    public ArrayList<Profile> getProfiles() {
        if (discoverProfiles == null) {
            return new ArrayList<>();
        }

        ArrayList<Profile> profiles = new ArrayList<>();
        for (String profileId : discoverProfiles) {
            Profile profile = CentralProfilesCache.getInstance().getProfile(profileId);
            if (profile != null) {
                profiles.add(profile);
            }
        }

        return profiles;
    }

    /**
     * Removes every occurrence of the id, unlike the purge in init, and then persists the list.
     */
    public void removeProfile(Context context, String profileId) {
        if (discoverProfiles == null) {
            return;
        }

        for (Iterator<String> iterator = discoverProfiles.iterator(); iterator.hasNext(); ) {
            String id = iterator.next();
            if (id.equals(profileId)) {
                iterator.remove();
            }
        }

        saveCache(context);
    }

    /**
     * Resets to the same defaults that loadCache uses: an empty list, -1 and 100. markForDelete is
     * left untouched.
     */
    public void clearCache(Context context) {
        if (discoverProfiles == null) {
            discoverProfiles = new ArrayList<>();
        } else {
            discoverProfiles.clear();
        }

        countdownEnd = -1l;
        left = 100;

        saveCache(context);
    }

    /*
     * Save and load section
     */

    public void saveCache(Context context) {
        // The keys must match those in loadCache. Null lists are written as the JSON literal null.
        SharedPreferencesHelper.saveString(context, ".discoverydProfilesIds", new Gson().toJson(discoverProfiles));
        SharedPreferencesHelper.saveString(context, ".discoverydProfilesForDelete", new Gson().toJson(markForDelete));
        SharedPreferencesHelper.saveLong(context, ".discoverydTimestasmp", countdownEnd);
        SharedPreferencesHelper.saveInt(context, ".discoverydLeft", left);
    }

    /**
     * Overwrites all in-memory fields, so changes not yet passed to saveCache are lost.
     */
    public void loadCache(Context context) {
        String savedProfilesString = SharedPreferencesHelper.getSavedString(context, ".discoverydProfilesIds", "");
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        discoverProfiles = new Gson().fromJson(savedProfilesString, type);

        savedProfilesString = SharedPreferencesHelper.getSavedString(context, ".discoverydProfilesForDelete", "");
        Type markForDeleteType = new TypeToken<ArrayList<String>>() {
        }.getType();
        markForDelete = new Gson().fromJson(savedProfilesString, markForDeleteType);

        countdownEnd = SharedPreferencesHelper.getSavedLong(context, ".discoverydTimestasmp", -1L);
        left = SharedPreferencesHelper.getSavedInt(context, ".discoverydLeft", 100);
    }

    public long getCountdownEnd() {
        return countdownEnd;
    }

    public int getLeft() {
        return left;
    }

    /*
     * Send swipes
     */
    public void registerSwipe(SwipeType swipeType, String profileId) {
        // Only queues the swipe; nothing is sent until sendSwipes runs.
        if (cachedSwipes == null) {
            cachedSwipes = new ArrayList<>();
        }
        Swipe swipe = new Swipe(swipeType, profileId);
        cachedSwipes.add(swipe);
    }

    public void sendSwipes(Context context) {
        if (cachedSwipes == null || cachedSwipes.isEmpty()) {
            return;
        }
        // The loop works on a snapshot and the queue is cleared first, so swipes re-queued by
        // failed requests land in the emptied queue and do not disturb the iteration.
        ArrayList<Swipe> tempSwipes = new ArrayList<>(cachedSwipes);
        cachedSwipes.clear();
        for (Swipe swipe : tempSwipes) {
            sendSwipe(context, swipe);
        }
    }

    /**
     * Posts a single swipe, wrapped in a one-element list under "swipes" with scope "discover".
     */
    public void sendSwipe(Context context, final Swipe swipe) {
        ArrayList<Swipe> swipes = new ArrayList<>();
        swipes.add(swipe);
        Map<String, Object> params = new HashMap<>();
        params.put("scope", "discover");
        params.put("swipes", swipes);
        APIRequest apiRequest = new APIRequest(Request.Method.POST, PROFILE_RELATIONS_ENDPOINT, params, true);
        // Empties the whole pending queue before the request runs, including swipes that are not
        // part of this request.
        clearSwipesCache();
        apiRequest.run(context, new APIRequestListener() {
            @Override
            public void onSuccess(String data) {

            }

            @Override
            public void onFailed(VolleyError error) {
                // Puts the swipe back in the queue so the next sendSwipes retries it.
                cachedSwipes.add(swipe);
            }
        });
    }

    /**
     * Drops all pending swipes without sending them.
     */
    public void clearSwipesCache() {
        cachedSwipes.clear();
    }
}
