// Stand-in for com.facebook.AccessToken from the Facebook SDK, which can't be had here.
// The token is made by the login stand-in (login/LoginManager), not by Facebook.
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Set<String> permissions) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    /** The token of the last successful login in this process, or null. */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    /** The granted permissions, e.g. "user_photos". */
    public Set<String> getPermissions() {
        return permissions;
    }
}
