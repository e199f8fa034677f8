/*
 * Wraps a Profile in the public field named profile.
 */
package com.zenmenia.network;

import com.zentera.Profile;

public class ProfileData {
    public Profile profile;
}
