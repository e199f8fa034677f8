package com.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.obvara.MessagesFetchedEvent;
import com.obvara.NewMessageEvent;
import com.syvitra.AppUserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

/**
 * The messages of one conversation. They live under messages/<conversation id>/<push key>, one
 * FirebaseMessage each, so both users find them by the id they share and the conversation nodes
 * can be rewritten without touching them. Push keys sort in the order the messages were sent.
 * <p>
 * Creating a helper loads the newest page and then listens for new messages. Each loaded page
 * posts MessagesFetchedEvent; each message that arrives afterwards, the user's own included, posts
 * NewMessageEvent with the conversation id.
 */
public class ChatHelper {

    private static final int PAGE_SIZE = 30;

    private final String conversationId;
    private final DatabaseReference messagesRef;

    /**
     * Held messages by push key.
     */
    private final TreeMap<String, FirebaseMessage> messages = new TreeMap<>();

    /**
     * Key of the oldest message loaded by a page; older pages end there.
     */
    private String oldestKey;
    private boolean reachedOldest = false;
    private boolean loading = false;
    /**
     * False until the first page has arrived. Messages the live listener delivers before that
     * are part of that page, so they post no NewMessageEvent.
     */
    private boolean firstPageLoaded = false;

    /**
     * For an existing conversation: the messages are keyed by conversation.id.
     */
    public ChatHelper(Context context, FirebaseConversation conversation) {
        this(conversation.id);
    }

    /**
     * For a conversation not created yet, keyed by the id it will get ("myId&otherId"). The
     * context and the other user are not needed to find the messages.
     */
    public ChatHelper(Context context, String conversationId, FirebaseHookupsUser otherUser) {
        this(conversationId);
    }

    private ChatHelper(String conversationId) {
        this.conversationId = conversationId;
        messagesRef = FirebaseDatabase.getInstance().getReference("messages/" + conversationId);

        // The live listener is attached first. Its first call repeats the newest message, which
        // the first page also holds; every later call is a message sent after this point.
        messagesRef.orderByKey().limitToLast(1).addChildEventListener(newMessagesListener);
        fetchMessages(true);
    }

    /**
     * true loads the newest page, false the page before the oldest message held. A call is
     * ignored while a page is loading, and an older page is not asked for once the oldest message
     * has been reached.
     */
    public void fetchMessages(boolean newest) {
        if (loading) {
            return;
        }
        if (newest) {
            loadPage(messagesRef.orderByKey().limitToLast(PAGE_SIZE), true);
        } else {
            if (reachedOldest || oldestKey == null) {
                return;
            }
            // endAt includes the oldest held message, so one more is asked for.
            loadPage(messagesRef.orderByKey().endAt(oldestKey).limitToLast(PAGE_SIZE + 1), false);
        }
    }

    private void loadPage(Query query, final boolean newest) {
        loading = true;
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String firstKey = null;
                int count = 0;
                // Children come in key order, oldest first.
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    if (firstKey == null) {
                        firstKey = child.getKey();
                    }
                    count++;
                    addMessage(child);
                }

                if (newest) {
                    // A reload of the newest page leaves what older pages found as it is.
                    if (oldestKey == null) {
                        oldestKey = firstKey;
                        reachedOldest = count < PAGE_SIZE;
                    }
                    firstPageLoaded = true;
                } else {
                    if (firstKey != null) {
                        oldestKey = firstKey;
                    }
                    reachedOldest = count < PAGE_SIZE + 1;
                }
                loading = false;
                EventBus.getDefault().post(new MessagesFetchedEvent());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loading = false;
            }
        });
    }

    private ChildEventListener newMessagesListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            if (addMessage(snapshot) && firstPageLoaded) {
                EventBus.getDefault().post(new NewMessageEvent(conversationId));
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            // The window holds only the newest message, so the previous one leaves it whenever a
            // new one arrives. It stays in the list.
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    };

    /**
     * Returns true when the message was not held yet.
     */
    private boolean addMessage(DataSnapshot snapshot) {
        if (messages.containsKey(snapshot.getKey())) {
            return false;
        }
        FirebaseMessage message = snapshot.getValue(FirebaseMessage.class);
        if (message == null) {
            return false;
        }
        if (message.id == null) {
            message.id = snapshot.getKey();
        }
        messages.put(snapshot.getKey(), message);
        return true;
    }

    /**
     * Stores the text as a new message from the signed-in user, stamped in seconds. It comes back
     * through the live listener, which posts NewMessageEvent. The conversation node itself is
     * written by the caller (ConversationHelper).
     */
    public void sendMessage(String text) {
        DatabaseReference messageRef = messagesRef.push();

        FirebaseMessage message = new FirebaseMessage();
        message.id = messageRef.getKey();
        message.sender = AppUserManager.getInstance().getProfile().getId();
        message.content = text;
        message.timestamp = System.currentTimeMillis() / 1000;

        messageRef.setValue(message);
    }

    /**
     * A new list on every call, newest first: by timestamp, and by push key within the same
     * second.
     */
    public ArrayList<FirebaseMessage> getMessagesAsSortedList() {
        ArrayList<FirebaseMessage> list = new ArrayList<>(messages.descendingMap().values());
        // The sort is stable, so messages of the same second keep the key order.
        Collections.sort(list, new Comparator<FirebaseMessage>() {
            @Override
            public int compare(FirebaseMessage o1, FirebaseMessage o2) {
                return Long.compare(o2.timestamp, o1.timestamp);
            }
        });
        return list;
    }
}
