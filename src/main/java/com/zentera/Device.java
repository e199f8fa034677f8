/*
 * Holds a device's id and os strings, with a getter for the id.
 */
package com.zentera;

public class Device {

    private String id;
    private String os;

    public String getId() {
        return id;
    }
}
