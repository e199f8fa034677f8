package com.zentera;

/**
 * Two swipe directions, each carrying the lowercase string returned by getStringValue.
 */
public enum SwipeType {
    LEFT ("left"), RIGHT("right");

    private String stringValue;

    SwipeType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
