/*
 * Holds the relative REST paths of the backend as constants. The paths are grouped under api/v1
 * into auth, app settings, the current user (me) and profiles. They carry no host or leading
 * slash, so callers join them to a base URL.
 */
package com.utils;

public class Endpoints {

    public static final String TOKEN_ENDPOINT = "api/v1/auth/token";
    public static final String SIGNUP_ENDPOINT = "api/v1/auth/signup";
    public static final String LOGIN_ENDPOINT = "api/v1/auth/login";
    public static final String CHECK_ENDPOINT = "api/v1/auth/check";
    public static final String PASSWORD_RESET_ENDPOINT = "api/v1/auth/reset";
    public static final String SETTINGS_ENDPOINT = "api/v1/app/settings";
    public static final String ME_ENDPOINT = "api/v1/me";
    public static final String ME_PROFILE_ENDPOINT = "api/v1/me/profile";
    public static final String LABEL_ENDPOINT = "api/v1/auth/label";
    public static final String PROFILES_ENDPOINT = "api/v1/profiles";
    public static final String LOGOUT_ENDPOINT = "api/v1/auth/logout";
    public static final String PROFILE_IMAGES_ENDPOINT = "api/v1/me/profile/images";
    public static final String PROFILE_AVATAR_ENDPOINT = "api/v1/me/profile/avatar";
    public static final String LOCATION_ENDPOINT = "api/v1/me/profile/location";
    public static final String PROFILE_RELATIONS_ENDPOINT = "api/v1/me/profile/relations";
    public static final String CHANGE_PASSWORD_ENDPOINT = "api/v1/me/password";

    public static final String DEVICE_ENDPOINT = "api/v1/me/device";

    /**
     * A format pattern rather than a fixed path: String.format puts the profile identifier in
     * place of %s, so "abc" gives api/v1/profiles/abc/push.
     */
    public static final String PUSH_ENDPOINT = "api/v1/profiles/%s/push";

}
