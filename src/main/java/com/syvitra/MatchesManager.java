/*
 * Tracks the ids of matched profiles, while the profiles themselves are kept in
 * CentralProfilesCache. A fetch asks the server for matched relations, caches each matched profile
 * centrally and replaces the id list. It posts MatchedProfilesFetchedEvent only when the set of
 * ids has changed. The id list is saved to and loaded from shared preferences as JSON, and the
 * local add, delete and clear calls save immediately.
 */
package com.syvitra;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.zenmenia.RelationResponse;
import com.zenmenia.network.RelationsData;
import com.obvara.MatchedProfilesFetchedEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.velnevo.SharedPreferencesHelper;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MatchesManager {
    private static final MatchesManager ourInstance = new MatchesManager();

    public static MatchesManager getInstance() {
        return ourInstance;
    }

    // VARIABLES & METHODS-------------------------

    private ArrayList<String> matchedProfiles;

    private MatchesManager() {
        matchedProfiles = new ArrayList<>();
    }

    /**
     * Failures are ignored, which leaves the current list as it is and posts nothing.
     */
    public void fetchMatchedProfiles(final Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put("search", "matched");

        APIRequest request = new APIRequest(Request.Method.GET, "api/v1/me/profile/relations", params, true);
        request.run(context, new TypedAPIRequestListener<BaseResponse<RelationsData>>(new TypeToken<BaseResponse<RelationsData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<RelationsData> response) {
                ArrayList<String> newMatchedProfiles = new ArrayList<>();
                for (RelationResponse r : response.data.relations) {
                    // A relation counts as matched only when every bit of MASK_MATCHED is set in
                    // its state; each matched profile has its relation overwritten with exactly
                    // that mask before it is cached.
                    if ((r.getState() & Profile.MASK_MATCHED) == Profile.MASK_MATCHED) {
                        newMatchedProfiles.add(r.getProfile().getId());
                        r.getProfile().setRelation(Profile.MASK_MATCHED);
                        CentralProfilesCache.getInstance().addProfileToCache(context, r.getProfile());
                    }
                }

                // A change in length is enough to show the lists differ. With equal lengths, the
                // loop checks that each new id exists in the old list, so old [a, b] and new [a,
                // c] differ because c is missing, while a reordering alone does not count as a
                // change.
                if (newMatchedProfiles.size() != matchedProfiles.size()) {
                    matchedProfiles = newMatchedProfiles;
                    EventBus.getDefault().post(new MatchedProfilesFetchedEvent());
                    return;
                }

                boolean differ = false;
                for (String newID : newMatchedProfiles) {
                    if (!matchedProfiles.contains(newID)) {
                        differ = true;
                        break;
                    }
                }

                matchedProfiles = newMatchedProfiles;
                if (differ) {
                    EventBus.getDefault().post(new MatchedProfilesFetchedEvent());
                }
            }

            @Override
            public void onFailed(VolleyError error) {

            }
        });
    }


    public void addProfileToCache(Context context, String id) {
        matchedProfiles.add(id);
        saveProfilesCache(context);
    }

    /**
     * Returns one entry per stored id, in the same order, as looked up in the central cache.
     */
    public ArrayList<Profile> getMatchedProfilesList() {
        ArrayList<Profile> result = new ArrayList<>();
        for (String id : matchedProfiles) {
            result.add(CentralProfilesCache.getInstance().getCachedProfiles().get(id));
        }
        return result;
    }

    public ArrayList<String> getMatchedProfilesIds() {
        // Hands out the live list, so changes made by the caller alter this manager's state.
        return matchedProfiles;
    }

    public void loadProfilesFromCache(Context context) {
        String result = SharedPreferencesHelper.getSavedString(context, ".matchedProfilesIds", "");
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        // On first run the empty default parses to null, which the check below replaces with an
        // empty list.
        matchedProfiles = new Gson().fromJson(result, type);

        if (matchedProfiles == null)
        {
            matchedProfiles = new ArrayList<>();
        }
    }

    public void saveProfilesCache(Context context) {
        SharedPreferencesHelper.saveString(context, ".matchedProfilesIds", new Gson().toJson(matchedProfiles));
    }

    public void deleteCachedProfile(Context context, String id) {
        if (matchedProfiles.contains(id)) {
            matchedProfiles.remove(id);
            saveProfilesCache(context);
        }
    }

    public void clearProfileCache(Context context) {
        matchedProfiles.clear();
        saveProfilesCache(context);
    }
}
