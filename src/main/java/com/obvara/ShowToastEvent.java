/*
 * Carries one string in its data field, set once by the constructor.
 */
package com.obvara;

public class ShowToastEvent {
    public String data;

    public ShowToastEvent(String data) {
        this.data = data;
    }

}
