/*
 * Pairs an id with a URL; the constructor's arguments come in the order id, url.
 */
package com.obvara;

public class ChatUserProfileUpdateEvent {

    public String url;
    public String id;

    public ChatUserProfileUpdateEvent(String id, String url) {
        this.url = url;
        this.id = id;
    }
}
