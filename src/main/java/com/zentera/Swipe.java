/*
 * Pairs a profile identifier with a swipe direction, which is stored as its string value.
 */
package com.zentera;

public class Swipe {

    private String type;
    public  String profile;
    
    public Swipe(SwipeType swipeType, String profile) {
        this.type = swipeType.getStringValue();
        this.profile = profile;
    }

    public String getType() {
        return type;
    }
}
