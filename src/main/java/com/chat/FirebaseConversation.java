/*
 * Plain record for one conversation node, filled by Firebase from its public fields; users maps
 * user id to display name, and the helpers choose the entry that isn't the current app user.
 */
package com.chat;

import com.syvitra.AppUserManager;

import java.io.Serializable;
import java.util.Map;

public class FirebaseConversation implements Serializable {
    public Map<String, String> users;
    public Map<String, Long> lastSeen;
    public Map<String, Boolean> usersTyping;
    public String lastMessage;
    public long timestamp;
    public boolean hidden = false;
    public String id;

    /**
     * Returns the name of the first user id that differs from the current profile's id, or "" when
     * there is no profile, no users map, or no other id.
     */
    public String getName(){
        if(AppUserManager.getInstance().getProfile() == null || users == null) return "";

        for(String uid : users.keySet()){
            if(!uid.equals(AppUserManager.getInstance().getProfile().getId()))
                return users.get(uid);
        }
        return "";
    }

    public String getOtherId(){
        if(AppUserManager.getInstance().getProfile() == null || users == null) return "";

        for(String uid : users.keySet()){
            if(!uid.equals(AppUserManager.getInstance().getProfile().getId()))
                return uid;
        }
        return "";
    }


    /**
     * Needs a non-null current profile, and renames that user only if they are already in users.
     */
    public void setUsernameDeleted(){
        if(users.containsKey(AppUserManager.getInstance().getProfile().getId())){
            users.put(AppUserManager.getInstance().getProfile().getId(), "Deleted user");
        }
    }
}
