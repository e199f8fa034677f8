/*
 * Carries the id of the profile to block, set once by the constructor.
 */
package com.obvara;

public class BlockUserEvent {

    public String profileId;

    public BlockUserEvent(String profileId) {
        this.profileId = profileId;
    }
}
