/*
 * Keeps an in-memory map of the signed-in user's chat conversations, filled by a Firebase Realtime
 * Database listener, and writes conversation changes to both participants' copies. init stores the
 * profile and signs in anonymously; only when sign-in succeeds is the database fetched and the
 * listener attached at conversations/<profileId>, so the map fills asynchronously after init
 * returns. Added and changed conversations are posted on EventBus. Every write mirrors a
 * conversation at conversations/a/b and conversations/b/a. Profile pictures are fetched over HTTP,
 * cached by profile id and announced with an event, and clearCache detaches the listener and
 * empties the map.
 */
package com.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.zenmenia.network.ProfileData;
import com.obvara.ChatUserProfileUpdateEvent;
import com.obvara.ConversationUpdatedEvent;
import com.obvara.ConversationsAddedEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.reflect.TypeToken;
import com.syvitra.AppUserManager;
import com.syvitra.MatchesManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.zentera.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ConversationHelper {
    /**
     * Its id chooses the listened path; set only by init.
     */
    private Profile profile;
    /**
     * Eagerly created single instance, shared by every caller through getInstance.
     */
    private static final ConversationHelper ourInstance = new ConversationHelper();
    /**
     * Keyed by the child key under conversations/<own id>, which the write paths make the other
     * user's id. Created in init, so lookups need init to have run first.
     */
    private Map<String, FirebaseConversation> conversations;
    private FirebaseAuth mAuth;
    private FirebaseDatabase firebaseDatabaseInstance;
    /**
     * Maps a profile id to an image URL, or to the marker "not found" after a miss; clearCache
     * leaves it untouched.
     */
    private Map<String, String> profilePictureCache = new HashMap<>();
    /**
     * Kept so that clearCache can detach the listener from the same node.
     */
    DatabaseReference ref;

    public static ConversationHelper getInstance() {
        return ourInstance;
    }

    private ConversationHelper() {
    }

    /**
     * Each call replaces the map with an empty one and starts a new anonymous sign-in whose
     * success chains into initFirebaseDb.
     */
    public void init(Profile profile) {
        this.profile = profile;
        conversations = new HashMap<>();
        mAuth = FirebaseAuth.getInstance();
        mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d("FIREBASE DEBUG", "SUCCESFULLY LOGGED TO FIREBASE");
                    // The database is touched only after sign-in succeeds; on failure only a log
                    // line is written and no listener is attached.
                    initFirebaseDb();
                } else {
                    Log.d("FIREBASE DEBUG", "COULDN'T LOG IN TO FIREBASE");
                }
            }
        });

    }

    private void initFirebaseDb() {
        firebaseDatabaseInstance = FirebaseDatabase.getInstance();
        updateFirebaseUser();
    }


    /**
     * Does nothing until a profile is set, and relies on firebaseDatabaseInstance having been set
     * by initFirebaseDb.
     */
    public void updateFirebaseUser() {
        if (profile == null) return;
        addConversationsObserver();
    }


    private void addConversationsObserver() {
        if (profile == null) return;
        ref = firebaseDatabaseInstance.getReference("conversations/" + profile.getId());
        ref.addChildEventListener(conversationsEventListener);

    }

    /**
     * Decodes each added or changed child into a FirebaseConversation; the removed, moved and
     * cancelled callbacks are left empty.
     */
    private ChildEventListener conversationsEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            FirebaseConversation conversation = snapshot.getValue(FirebaseConversation.class);
            // Records without a users map are neither stored nor announced, since the write
            // methods build their paths from users.
            if (conversation.users == null) return;
            conversations.put(snapshot.getKey(), conversation);
            EventBus.getDefault().post(new ConversationsAddedEvent(conversation));

        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            FirebaseConversation conversation = snapshot.getValue(FirebaseConversation.class);
            if (conversation.users == null) return;
            // put replaces the earlier entry with the same key, so the map holds the latest
            // version.
            conversations.put(snapshot.getKey(), conversation);
            EventBus.getDefault().post(new ConversationUpdatedEvent(conversation));
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    };

    /**
     * Returns a new list of the non-hidden conversations, newest first. With timestamps 100 and
     * 250, compare(100, 250) returns 150, which is positive, so 250 sorts first.
     */
    public List<FirebaseConversation> getConversationsAsList() {
        List<FirebaseConversation> conversationsList = new ArrayList<>();
        for (FirebaseConversation c : conversations.values()) {
            if (!c.hidden) conversationsList.add(c);
        }
        Collections.sort(conversationsList, new Comparator<FirebaseConversation>() {
            @Override
            public int compare(FirebaseConversation o1, FirebaseConversation o2) {
                return (int) (o2.timestamp - o1.timestamp);
            }
        });

        return conversationsList;
    }

    public void updateConversation(FirebaseConversation conversation, String lastMsg) {
        // Paths come from the first two user keys in both orders, so both copies are written
        // whichever key comes first; fewer than two users means nothing is written.
        List<String> users = new ArrayList<>(conversation.users.keySet());
        if (users.size() < 2) return;

        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("conversations/" + users.get(0) + "/" + users.get(1));
        DatabaseReference hisRef = FirebaseDatabase.getInstance().getReference("conversations/" + users.get(1) + "/" + users.get(0));

        Map<String, Object> updates = new HashMap<>();
        updates.put("lastMessage", lastMsg);
        // Stored in seconds, not milliseconds.
        updates.put("timestamp", System.currentTimeMillis() / 1000);

        // updateChildren merges only these fields and leaves the rest of each node as it is.
        myRef.updateChildren(updates);
        hisRef.updateChildren(updates);
    }

    public void updateLastSeen(FirebaseConversation conversation) {
        List<String> users = new ArrayList<>(conversation.users.keySet());
        if (users.size() < 2) return;

        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("conversations/" + users.get(0) + "/" + users.get(1));
        DatabaseReference hisRef = FirebaseDatabase.getInstance().getReference("conversations/" + users.get(1) + "/" + users.get(0));

        Map<String, Object> updates = new HashMap<>();
        // The slash in the key makes this update a single entry of the lastSeen map without
        // replacing the others; the id comes from AppUserManager, not from the stored profile.
        updates.put("lastSeen/" + AppUserManager.getInstance().getProfile().getId(), System.currentTimeMillis() / 1000);

        myRef.updateChildren(updates);
        hisRef.updateChildren(updates);
    }

    /**
     * Affects only the local map; nothing is written to the database.
     */
    public void removeConversation(String conversationId) {
        if (conversations.containsKey(conversationId))
            conversations.remove(conversationId);
    }

    /**
     * Hides the conversation in both copies if one is in the map, then always drops the cached
     * profile through MatchesManager.
     */
    public void blockUser(Context context, String profileId) {
        FirebaseConversation conversation = getConversationWithUserId(profileId);
        if (conversation != null) hideConversation(conversation);
        MatchesManager.getInstance().deleteCachedProfile(context, profileId);
    }

    public void deleteUserConversations() {
        // getConversationsAsList returns a fresh copy, so conversations that are already hidden
        // are skipped.
        for (FirebaseConversation conversation : getConversationsAsList()) {
            deleteConversation(conversation);
        }
    }

    /**
     * Marks the conversation hidden and renames the current user's entry in users to "Deleted
     * user", then writes it over both copies.
     */
    public void deleteConversation(FirebaseConversation conversation) {
        List<String> users = new ArrayList<>(conversation.users.keySet());
        if (users.size() < 2) return;
        conversation.hidden = true;
        conversation.setUsernameDeleted();

        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("conversations/" + users.get(0) + "/" + users.get(1));
        DatabaseReference hisRef = FirebaseDatabase.getInstance().getReference("conversations/" + users.get(1) + "/" + users.get(0));
        // setValue replaces the whole node with this object, unlike the field merge used by
        // updateConversation.
        myRef.setValue(conversation);
        hisRef.setValue(conversation);
    }

    /**
     * Same whole-node overwrite as deleteConversation, but it only sets hidden and leaves the
     * names unchanged.
     */
    public void hideConversation(FirebaseConversation conversation) {
        List<String> users = new ArrayList<>(conversation.users.keySet());
        if (users.size() < 2) return;
        conversation.hidden = true;

        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("conversations/" + users.get(0) + "/" + users.get(1));
        DatabaseReference hisRef = FirebaseDatabase.getInstance().getReference("conversations/" + users.get(1) + "/" + users.get(0));
        myRef.setValue(conversation);
        hisRef.setValue(conversation);
    }

    /**
     * Writes the same object under both users' paths, so each side's listener sees it under the
     * other user's id.
     */
    public void createConversation(FirebaseConversation conversation) {
        List<String> users = new ArrayList<>(conversation.users.keySet());
        if (users.size() < 2) return;

        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("conversations/" + users.get(0) + "/" + users.get(1));
        DatabaseReference hisRef = FirebaseDatabase.getInstance().getReference("conversations/" + users.get(1) + "/" + users.get(0));
        myRef.setValue(conversation);
        hisRef.setValue(conversation);
    }

    /**
     * Looks up by user.id, which matches the map's key scheme; returns null if absent.
     */
    public FirebaseConversation getConversationWithUser(FirebaseHookupsUser user) {
        if (conversations.containsKey(user.id)) return conversations.get(user.id);
        return null;
    }

    public FirebaseConversation getConversationWithUserId(String userId) {
        if (conversations.containsKey(userId)) return conversations.get(userId);
        return null;
    }

    /**
     * Returns null if no fetch has finished for this id, and returns "not found" after a miss.
     */
    public String getChatUserProfilePicture(String profileId) {
        if (profilePictureCache.containsKey(profileId)) {
            return profilePictureCache.get(profileId);
        }
        return null;
    }

    public void fetchProfilePicture(Context context, String profileId) {
        Map<String, Object> params = new HashMap<>();
        // Asks the API to include the profile's images in the response.
        params.put("with", new String[]{"images"});

        APIRequest request = new APIRequest(Request.Method.GET, "api/v1/profiles/" + profileId, params, true);
        request.run(context, new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<ProfileData> object) {
                // If the response has no profile, nothing is cached and no event is posted, so a
                // later lookup still returns null.
                if (object.data.profile != null) {
                    if (object.data.profile.getImages() != null && !object.data.profile.getImages().isEmpty()) {
                        profilePictureCache.put(profileId, object.data.profile.getImages().get(0).getUrl());
                        EventBus.getDefault().post(new ChatUserProfileUpdateEvent(profileId, object.data.profile.getImages().get(0).getUrl()));
                    } else {
                        // The cache keeps the marker while the event carries an empty string as
                        // the URL.
                        profilePictureCache.put(profileId, "not found");
                        EventBus.getDefault().post(new ChatUserProfileUpdateEvent(profileId, ""));
                    }
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                // A failed request is treated like a profile with no images.
                profilePictureCache.put(profileId, "not found");
                EventBus.getDefault().post(new ChatUserProfileUpdateEvent(profileId, ""));

            }
        });
    }

    /**
     * Detaches the listener only if one was attached, then empties the map; the profile and the
     * picture cache are kept.
     */
    public void clearCache() {
        if (ref != null)
            ref.removeEventListener(conversationsEventListener);
        conversations.clear();
    }
}
