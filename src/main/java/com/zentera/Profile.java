/*
 * Describes a person's profile as Gson reads it from JSON, with "_id" mapped to id and "user" to
 * userId. relation is a bit set: value 1 means liked him, 2 skipped him, 4 liked me. An age of -1
 * is the default and the result of an unparsable age string. Profiles are Serializable and are
 * stored by CentralProfilesCache.
 */
package com.zentera;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Profile implements Serializable {

    @SerializedName("_id")
    private String id;
    private int age = -1;
    private String name;
    private String username;
    private String gender;
    private String orientation;
    private String email;
    private int relation;
    /**
     * Equal to 4 | 1, the liked-me and liked-him bits together. The field is static but not final,
     * so isMatched compares against whatever value it holds.
     */
    public static int MASK_MATCHED = 5;
    @SerializedName("user")
    private String userId;
    private String device;
    private float distance;
    private ProfileTracker tracker;
    private String facebookToken;

    private ArrayList<ProfileImage> images = new ArrayList<>();
    private ArrayList<String> traits;
    private ArrayList<String> swipes;
    private ArrayList<String> matches;
    private String bio;
    private String preferance;

    public Profile() {

    }

    /**
     * Copies id, name, age, gender, orientation, preference, images, matches and bio. username,
     * email, userId, device and relation keep their defaults, so relation is 0. The images and
     * matches lists are the same references as in the response.
     */
    public Profile(MeDataResponse profile) {
        this.id = profile.getId();
        this.name = profile.getName();
        this.age = profile.getAge();
        UserLocation location = profile.getLocation();
        this.gender = profile.getGender();
        this.orientation = profile.getOrientation();
        this.preferance = profile.getPreferance();
        this.images = profile.getImages();
        this.matches = profile.getMatches();
        this.bio = profile.getBio();
    }

    public boolean isMatched() {
        // Uses equality, not a bit test, so a relation of 7 (both likes plus skipped) is not a
        // match, while 5 is.
        return relation == MASK_MATCHED;
    }

    public boolean likedMe() {
        Log.d("MATCH DEBUG",String.valueOf(relation));
        // Tests bit 2 (value 4); for example, relation 5 gives 5 & 4 = 4, so this returns true.
        return (relation& 1 << 2) != 0;
    }

    public boolean likedHim() {
        Log.d("MATCH DEBUG",String.valueOf(relation));
        return (relation& 1 << 0) != 0;
    }

    public boolean skippedHim() {
        Log.d("MATCH DEBUG", String.valueOf(relation));
        // Tests bit 1 (value 2); relation 6 gives 6 & 2 = 2, so this returns true.
        return (relation& 1 << 1) != 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setAge(String age) {
        try {
            // Any failure, including a null or non-numeric string, sets age to -1 instead of
            // throwing.
            this.age = Integer.valueOf(age);
        } catch (Exception e) {
            this.age = -1;
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<ProfileImage> getImages() {
        return images;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getAvatar() {
        if (images != null) {
            if (!images.isEmpty()) {
                for (ProfileImage profileImage: images) {
                    // Returns the URL of the first image whose status is zero or above, skipping
                    // negative statuses. It returns null when the list is null, empty or has no
                    // such image.
                    if (profileImage.getStatus() >= 0) {
                        return profileImage.getUrl();
                    }
                }
            }
        }
        return null;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getDistance() {
        // Truncates toward zero and never returns 0; for example, 0.4 gives 1 and 2.9 gives 2.
        return (int) distance == 0 ? 1:(int)distance;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public int getRelation() {
        return this.relation;
    }

    public ProfileTracker getTracker() {
        return tracker;
    }

    public static class ProfileTracker implements Serializable {
        public int total;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }
}
