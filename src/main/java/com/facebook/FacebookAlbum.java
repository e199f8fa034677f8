/*
 * Holds one album's name and id and, once loaded, the list of its photos.
 */
package com.facebook;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson fills name and id from each album object in FacebookHelper, while photos stays null until
 * that helper adds the first photo.
 */
public class FacebookAlbum implements Serializable {

    public String name;
    public String id;

    public ArrayList<FacebookPhoto> photos;
}
