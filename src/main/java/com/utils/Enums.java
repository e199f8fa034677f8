/*
 * Holds two nested enums: deep-link target kinds and activity filter types.
 */
package com.utils;

public class Enums {

    public enum DeepLinkTargetType{
        ACTIVITY,
        FRAGMENT
    }

    public enum ActivityType{
        ALL, // Views+Likes+Matches
        MATCHES,
        LIKES,
        VIEWS
    }
}
