/*
 * Maps the current user's JSON response through Gson, with "_id" mapped onto id and a nested user
 * object. Profile copies most of these fields in its constructor. getLabel and getEmail read
 * through the nested user, so they throw a NullPointerException when the response had no user.
 */
package com.zentera;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MeDataResponse {
    @SerializedName("_id")
    private String id;
    private String name;
    private String username;
    private UserLocation location;
    private String gender;
    private String orientation;
    private String preferance;
    private ArrayList<String > traits;
    private int age;
    private ArrayList<String> swipes;
    private ArrayList<String> matches;
    private String bio;
    private User user;
    ArrayList<ProfileImage> images;

    public User getUser() {
        return user;
    }

    public String getLabel() {
        return user.getLabel();
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return user.getEmail();
    }

    public String getUsername() {
        return username;
    }

    public UserLocation getLocation() {
        return location;
    }

    public String getGender() {
        return gender;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getPreferance() {
        return preferance;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public ArrayList<String> getMatches() {
        return matches;
    }

    public ArrayList<ProfileImage> getImages() {
        return images;
    }

    public String getBio() {
        return bio;
    }
}
