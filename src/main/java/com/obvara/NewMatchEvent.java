/*
 * Carries one string in its data field, set once by the constructor.
 */
package com.obvara;

public class NewMatchEvent {

    public String data;

    public NewMatchEvent(String data) {
        this.data = data;
    }

}
