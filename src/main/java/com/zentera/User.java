/*
 * Maps a user record through Gson; the JSON keys "_id", "device" and "profile" fill id, deviceId
 * and profileId, and meta holds arbitrary key/value data.
 */
package com.zentera;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class User {
    @SerializedName("_id")
    private String id;
    private String email;

    private String username;

    @SerializedName("device")
    private String deviceId;
    @SerializedName("profile")
    private String profileId;
    private String source;
    private String label;

    public Map<String, Object> meta;

    public String getLabel() {
        return label;
    }

    public String getEmail() {
        return email;
    }
}
