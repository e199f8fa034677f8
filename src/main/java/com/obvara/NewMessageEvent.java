/*
 * Carries a conversation id string, set once by the constructor.
 */
package com.obvara;

public class NewMessageEvent {

    public String conversationId;

    public NewMessageEvent(String id) {
        this.conversationId = id;
    }
}
