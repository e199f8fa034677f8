/*
 * Wraps one FirebaseConversation in a public field set by the constructor, nothing more.
 */
package com.obvara;

import com.chat.FirebaseConversation;

public class ConversationUpdatedEvent {

    public FirebaseConversation conversation;

    public ConversationUpdatedEvent(FirebaseConversation conversation) {
        this.conversation = conversation;
    }
}
