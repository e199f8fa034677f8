/*
 * Stores a "Point" location whose coordinates list is longitude first, then latitude.
 */
package com.zentera;

import java.io.Serializable;
import java.util.ArrayList;

public class UserLocation implements Serializable {
    public String type = "Point";
    ArrayList<Float> coordinates = new ArrayList<>();

    public UserLocation(float latitude, float longitude) {
        // For latitude 10 and longitude 20, coordinates becomes [20, 10].
        coordinates.add(longitude);
        coordinates.add(latitude);
    }
}
