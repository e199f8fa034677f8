/*
 * Wraps one FirebaseConversation in a public field set by the constructor, nothing more.
 */
package com.obvara;

import com.chat.FirebaseConversation;

public class ConversationsAddedEvent {

    public FirebaseConversation conversation;

    public ConversationsAddedEvent(FirebaseConversation conversation) {
        this.conversation = conversation;
    }
}
