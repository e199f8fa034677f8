package com.zenmenia.network;

import com.zentera.Profile;
import com.zentera.User;

/**
 * The data of the check, label, sign-up and log-in answers: the account and its profile.
 */
public class LabelData {
    public User user;
    public Profile profile;

    public User getUser() {
        return user;
    }

    public Profile getProfile() {
        return profile;
    }
}
