/*
 * Age and distance limits for a swipe search, with fixed defaults, defaults based on a profile's
 * age, and a copy constructor; equals compares all three fields.
 */
package com.zenmenia;

import com.zentera.Profile;

import java.io.Serializable;

public class SwipegameFilter implements Serializable {
    public int minAge;
    public int maxAge;
    public int maxDistance;

    public SwipegameFilter(){
        minAge = 18;
        maxAge = 36;
        maxDistance = 15;

    }

    /**
     * Profiles aged 45 or younger get ages 18–45; older ones get 25–65, so age 46 gives 25–65.
     */
    public SwipegameFilter(Profile user){
        maxDistance = 15;
        if(user.getAge() <= 45) {
            minAge = 18;
            maxAge = 45;
        } else {
            minAge = 25;
            maxAge = 65;
        }
    }

    public SwipegameFilter(SwipegameFilter filter){
        // A null source leaves all three limits at 0.
        if(filter == null) return;
        minAge = filter.minAge;
        maxAge = filter.maxAge;
        maxDistance = filter.maxDistance;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof SwipegameFilter)) return false;
        SwipegameFilter filter = (SwipegameFilter) obj;
        if(filter.maxDistance != maxDistance) return false;
        if(filter.minAge != minAge) return false;
        if(filter.maxAge != maxAge) return false;

        return true;
    }
}
