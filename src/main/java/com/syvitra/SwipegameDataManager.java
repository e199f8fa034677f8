/*
 * Supplies the swipe view with a deck of profiles, kept as an ordered list of ids whose profiles
 * live in CentralProfilesCache. A fetch turns the shared filter and the ids to skip into query
 * parameters, then caches the returned profiles and queues the unswiped ones. It also reads
 * rate-limit metadata into a countdown end and an out-of-swipes flag. Swipes are queued with
 * registerSwipe and sent by sendSwipes, one request each; a swipe goes back on the queue when its
 * request fails. Each fetch ends by posting SwipegameProfilesFetchedEvent, whether it succeeded or
 * failed.
 */
package com.syvitra;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.zenmenia.SwipegameFilter;
import com.obvara.SwipegameProfilesFetchedEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.velnevo.SharedPreferencesHelper;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;
import com.zentera.Swipe;
import com.zentera.SwipeType;
import com.utils.NetworkImageWrapper;
import com.utils.Utils;
import com.obrora.swipeview.SwipeView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SwipegameDataManager implements SwipeView.SwipeViewDataSource  {
    private static final SwipegameDataManager ourInstance = new SwipegameDataManager();

    public static SwipegameDataManager getInstance() {
        return ourInstance;
    }

    // VARIABLES & METHODS------------------------------------------

    private List<String> swipegameProfiles;
    /**
     * Holds recently removed ids, newest first, capped at MAX_IGNORE_BUFFER_SIZE entries; they are
     * sent as ignored on fetch and refused by addProfileId.
     */
    private List<String> ignoreBuffer;
    private List<String> usedProfiles;
    /**
     * Holds swipes waiting to be posted; sendSwipes drains it, and failed posts put their swipe
     * back.
     */
    private List<Swipe> cachedSwipes;
    private SwipegameFilter lastUsedFilter;
    /**
     * Compared with System.currentTimeMillis, so it is read as epoch milliseconds; its value comes
     * from the timestamp field of the response metadata.
     */
    private long countdownEnd;
    private boolean outOfSwipes;


    public SwipegameDataManager() {
        swipegameProfiles = new ArrayList<>();
        ignoreBuffer = new ArrayList<>();
        usedProfiles = new ArrayList<>();
        cachedSwipes = new ArrayList<>();
        outOfSwipes = false;
    }

    /**
     * Drops the front card the swipe view shows. Does nothing when no card is shown.
     */
    @Override
    public void pop() {
        if (!getProfileList().isEmpty()) {
            // The first visible profile is not always the first id in the list, because
            // getProfileList skips ids that are uncached or already swiped, so the id is removed
            // by value.
            swipegameProfiles.remove(getProfileList().get(0).getId());
        }
    }

    @Override
    public void revert(Profile profile) {
        // Puts the profile's id back at the front of the list, so it becomes the next card shown.
        swipegameProfiles.add(0, profile.getId());
    }

    @Override
    public ArrayList<Profile> getProfileList() {
        ArrayList<Profile> res = new ArrayList<>();

        for (String id : swipegameProfiles) {
            Profile p = CentralProfilesCache.getInstance().getProfile(id);
            // (1 + (1 << 1)) equals 3, so a profile is kept only when both of its two lowest
            // relation bits are clear; ids with no cached profile are left out as well.
            if (p != null && (p.getRelation() & (1 + (1 << 1))) == 0) // check if swiped and add only if not swiped yet
            {
                res.add(p);
            }
        }
        return res;
    }

    public void fetchSwipegameProfiles(Context context) {
        fetchSwipegameProfiles(context, true);
    }

    public void fetchSwipegameProfiles(final Context context, boolean applyFiltersChange) {

        SwipegameFilter filter = GlobalDataManager.getInstance().getSwipegameFilter();
        if (filter == null) {
            filter = new SwipegameFilter();
        }

        // With applyFiltersChange false, the request is skipped when the filter equals the one
        // used last; passing true always fetches.
        if (filter.equals(lastUsedFilter) && !applyFiltersChange) {
            return;
        }

        // A separate object is stored, so the next comparison uses the filter as it was sent.
        lastUsedFilter = new SwipegameFilter(filter);
        Map<String, Object> params = new HashMap<>();
        params.put("filter[age][0]", filter.minAge);
        // A maximum of 65 is treated as open-ended and sends 100 as the upper age, while a maximum
        // of 40 sends 40.
        if (filter.maxAge == 65) {
            params.put("filter[age][1]", 100);
        } else {
            params.put("filter[age][1]", filter.maxAge);
        }
        // Distances above 10 are rounded down to a multiple of 5, so 23 sends 20 and 12 sends 10,
        // while 8 or 10 are sent unchanged.
        params.put("filter[distance]", filter.maxDistance <= 10 ? filter.maxDistance : filter.maxDistance - (filter.maxDistance % 5));


        // Ids already in the deck and recently removed ones are sent together as the ignore array.
        ArrayList<String> l = new ArrayList<>();
        l.addAll(swipegameProfiles);
        l.addAll(ignoreBuffer);
        String[] ignore = new String[l.size()];
        l.toArray(ignore);
        params.put("ignore", ignore);

        Log.d("SWIPEGAME DEBUG", "FETCHING SWIPE PROFILES WITH PARAMS: ");
        for (String p : params.keySet()) {
            Log.d("SWIPEGAME DEBUG", p + "" + params.get(p));
            if (p.equals("ignore")) {
                String[] ignoredPrint = (String[]) params.get(p);
                if (ignoredPrint != null) {
                    for (int i = 0; i < ignoredPrint.length; i++) {
                        if (Utils.isNullOrEmpty(ignoredPrint[i])) {
                            continue;
                        }
                        Log.d("SWIPEGAME DEBUG", ignoredPrint[i]);
                    }
                }
            }
        }

        APIRequest request = new APIRequest(Request.Method.GET, "api/v1/profiles", params, true);
        request.run(context, new TypedAPIRequestListener<BaseResponse<ArrayList<Profile>>>(new TypeToken<BaseResponse<ArrayList<Profile>>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<ArrayList<Profile>> response) {

                if (response.meta != null) {
                    if (response.meta.containsKey("timestamp")) {
                        // Metadata numbers are cast to Double and truncated, so a left value of
                        // 3.0 becomes 3; only a left value of exactly 0 marks the user as out of
                        // swipes.
                        countdownEnd = ((Double) response.meta.get("timestamp")).longValue();
                    }

                    if (response.meta.containsKey("left")) {
                        int left = ((Double) response.meta.get("left")).intValue();
                        outOfSwipes = left == 0;
                    }
                }

                if (response.data != null) {
                    // Every returned profile is cached centrally, including those skipped below,
                    // so their relation data stays available.
                    CentralProfilesCache.getInstance().addProfilesToCache(context, response.data);

                    for (Profile p : response.data) {
                        Log.d("SWIPEGAME DEBUG", "RECEIVED ID: " + p.getId() + " NAME= " + p.getName() + " RELATION= " + p.getRelation());
                        if ((p.getRelation() & (1 + (1 << 1))) != 0) // if user has already swiped this profile skip it
                        {
                            continue;
                        }
                        // addProfileId also drops duplicates and ids in the ignore buffer; every
                        // profile that reaches this point gets its first image preloaded.
                        addProfileId(p.getId());
                        if (p.getImages() != null && !p.getImages().isEmpty()) {
                            NetworkImageWrapper.preloadImage(context, p.getImages().get(0).getUrl());
                        }
                    }
                }

                // Posted even when data is null, so listeners learn that the fetch finished.
                EventBus.getDefault().post(new SwipegameProfilesFetchedEvent());
            }

            @Override
            public void onFailed(VolleyError error) {
                // A 429 response, the HTTP too-many-requests status, carries the same body shape,
                // so its metadata still updates the countdown and the out-of-swipes flag; other
                // failures change nothing here.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 429 &&
                        error.networkResponse.data != null) {

                    String jsonData = new String(error.networkResponse.data);
                    Type type = new TypeToken<BaseResponse<ArrayList<Profile>>>() {
                    }.getType();
                    BaseResponse<ArrayList<Profile>> response = new Gson().fromJson(jsonData, type);

                    if (response != null && response.meta != null) {

                        if (response.meta.containsKey("timestamp")) {
                            countdownEnd = ((Double) response.meta.get("timestamp")).longValue();
                        }

                        if (response.meta.containsKey("left")) {
                            int left = ((Double) response.meta.get("left")).intValue();
                            outOfSwipes = left == 0;
                        }
                    }
                }

                // Posted for every failure too, so a screen that is waiting learns the fetch is
                // over.
                EventBus.getDefault().post(new SwipegameProfilesFetchedEvent());
            }
        });
    }

    public void addProfileId(String id) {
        boolean alreadyInList = false;
        for (String entry : swipegameProfiles) {
            if (entry.equals(id)) {
                alreadyInList = true;
                break;
            }
        }

        // An id in the ignore buffer is refused even when it is not yet in the queue.
        if (ignoreBuffer != null && !ignoreBuffer.isEmpty() && ignoreBuffer.contains(id)) {
            return;
        }

        if (!alreadyInList) {
            swipegameProfiles.add(id);
        }
    }

    public void registerSwipe(SwipeType action, String profileId) {
        Swipe swipe = new Swipe(action, profileId);
        cachedSwipes.add(swipe);
    }

    /**
     * A copy is taken and the queue emptied first, so each swipe is sent once in this pass; failed
     * ones return to the queue for a later call.
     */
    public void sendSwipes(Context context) {
        if (cachedSwipes == null || cachedSwipes.isEmpty()) {
            return;
        }

        ArrayList<Swipe> swipes = new ArrayList<>(cachedSwipes);
        cachedSwipes.clear();

        for (Swipe swipe : swipes) {
            sendSwipe(context, swipe);
        }
    }

    public void sendSwipe(final Context context, final Swipe swipe) {
        final ArrayList<Swipe> sw = new ArrayList<>();
        sw.add(swipe);

        Map<String, Object> params = new HashMap<>();
        // Each request carries a one-element list under swipes.
        params.put("swipes", sw);

        APIRequest request = new APIRequest(Request.Method.POST, "api/v1/me/profile/relations", params, true);
        // The pending queue is emptied before the request runs; the onFailed branch re-adds this
        // swipe so it is not lost.
        clearSwipesCache();
        request.run(context, new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                // After a successful post the current id queue is saved, so a restart resumes the
                // same deck.
                SharedPreferencesHelper.saveString(context, ".swipegameProfilesIds", new Gson().toJson(swipegameProfiles));
            }

            @Override
            public void onFailed(VolleyError error) {
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 429) {
                    // A 429 status sets the flag right away, without waiting for the metadata of
                    // the next fetch.
                    outOfSwipes = true;
                }
                cachedSwipes.add(swipe);
            }
        });
    }

    public void clearSwipesCache() {
        cachedSwipes.clear();
    }

    public void loadSwipegameProfilesCache(Context context) {
        String idsCache = SharedPreferencesHelper.getSavedString(context, ".swipegameProfilesIds", "");
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        // When nothing is stored, the empty string parses to null, and the check below replaces it
        // with an empty list.
        swipegameProfiles = new Gson().fromJson(idsCache, type);

        if (swipegameProfiles == null)
        {
            swipegameProfiles = new ArrayList<>();
        }
    }

    public void clearSwipegameProfilesCache(Context context) {
        swipegameProfiles.clear();
        SharedPreferencesHelper.saveString(context, ".swipegameProfilesIds", new Gson().toJson(swipegameProfiles));
    }

    public void deleteCachedProfile(Context context, String id, boolean updateCache) {
        if (swipegameProfiles.contains(id)) {
            swipegameProfiles.remove(id);
            if (updateCache) {
                SharedPreferencesHelper.saveString(context, ".swipegameProfilesIds", new Gson().toJson(swipegameProfiles));
            }
        }
        // The id enters the buffer even when it was not in the queue. New ids go to the front;
        // when the eleventh arrives the size reaches 11 and index 10, the oldest, is dropped,
        // which keeps ten entries.
        ignoreBuffer.add(0, id);
        if (ignoreBuffer.size() == MAX_IGNORE_BUFFER_SIZE + 1) {
            ignoreBuffer.remove(MAX_IGNORE_BUFFER_SIZE);
        }
    }

    private static final int MAX_IGNORE_BUFFER_SIZE = 10;

    /**
     * filter must not be null here, because its fields are read without a check.
     */
    public void applyFilter(Context context) {
        SwipegameFilter filter = GlobalDataManager.getInstance().getSwipegameFilter();

        for (Iterator<String> it = swipegameProfiles.iterator(); it.hasNext(); ) {
            String id = it.next();
            Profile p = CentralProfilesCache.getInstance().getProfile(id);
            // A profile stays only when it is cached and its age and distance fall within the
            // filter's limits; anything else, including uncached ids, is dropped.
            if (p != null
                    && p.getAge() >= filter.minAge
                    && p.getAge() <= filter.maxAge
                    && p.getDistance() <= filter.maxDistance) {

                continue;
            }
            it.remove();
            // The iterator has already removed the id, so this call only records it in the ignore
            // buffer; passing false defers saving to the single write after the loop.
            deleteCachedProfile(context, id, false);
        }

        SharedPreferencesHelper.saveString(context, ".swipegameProfilesIds", new Gson().toJson(swipegameProfiles));
    }

    public void setOutOfSwipes(boolean value) {
        outOfSwipes = value;
    }

    public boolean isOutOfSwipes() {
        // Both conditions are needed: once the countdown end has passed, the flag no longer counts
        // even if it is still set.
        if (countdownEnd > System.currentTimeMillis() && outOfSwipes) {
            return true;
        }
        return false;
    }

    public long getCountdownEnd() {
        return countdownEnd;
    }

    public void clearSwipegameData(Context context) {
        clearSwipesCache();
        clearSwipegameProfilesCache(context);
        // Only the queue, the pending swipes and the limits are reset; the ignore buffer and the
        // last used filter are kept.
        countdownEnd = 0;
        outOfSwipes = false;
    }

    public SwipegameFilter getLastUsedFilter() {
        return lastUsedFilter;
    }
}
