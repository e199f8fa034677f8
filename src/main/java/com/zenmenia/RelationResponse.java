/*
 * Holds a profile and an integer state, read through getters only.
 */
package com.zenmenia;

import com.zentera.Profile;

public class RelationResponse {
    Profile profile;

    private int state;

    public Profile getProfile() {
        return profile;
    }

    public int getState() {
        return state;
    }
}
