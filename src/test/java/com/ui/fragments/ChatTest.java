/*
 * Exercises the chat tab end to end. Two accounts are signed up and matched by a right swipe from
 * each side. One is logged into the app, and the other acts only by writing to the Firebase
 * database directly. Helpers find a conversation row by name, open it into the tab stacker's
 * ChatFragment, read a path once through a single-value listener, and write messages and
 * conversation entries. Each conversation is stored twice, under conversations/<me>/<other> and
 * conversations/<other>/<me>, and the tests check both what the app writes there and what it
 * shows.
 */
package com.ui.fragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chat.FirebaseMessage;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melranix.R;
import com.testing.AppTestCase;
import com.ui.activities.MainMenuActivity;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The chat tab: two users who liked each other, one of them (alice) in the app, the other (bobby)
 * writing to the Firebase stand-in as his own client would.
 */
public class ChatTest extends AppTestCase {

    /**
     * Set by matchAndOpenMenu, which each test calls first.
     */
    private Account alice, bobby;
    private MainMenuActivity menu;

    private void matchAndOpenMenu() throws Exception {
        alice = signUp("alice_c", "female", 40.0, -3.0);
        bobby = signUp("bobby_c", "male", 40.01, -3.0);
        // Both right swipes are posted before the app logs in and opens the menu, so the match
        // exists by the time the chat tab loads.
        call("POST", "api/v1/me/profile/relations", alice.token, "{\"swipes\":[{\"type\":\"right\",\"profile\":\"" + bobby.id() + "\"}]}");
        call("POST", "api/v1/me/profile/relations", bobby.token, "{\"swipes\":[{\"type\":\"right\",\"profile\":\"" + alice.id() + "\"}]}");
        logInApp(alice);
        menu = start(MainMenuActivity.class, new Intent(context, MainMenuActivity.class));
    }

    private View chatTabDot() {
        // The unread dot belongs to the tab's custom view, not to the conversation list.
        return menu.mainTabs.getTabAt(MainMenuActivity.CHAT_TAB_POSITION).getCustomView().findViewById(R.id.dot);
    }

    /** The row of the chat tab's list that shows the name, once there. */
    private View row(String name) throws Exception {
        // Selecting the chat tab first makes the conversation list the fragment that gets
        // searched.
        menu.mainTabs.getTabAt(MainMenuActivity.CHAT_TAB_POSITION).select();
        final View[] found = new View[1];
        waitUntil("a row for " + name, () -> {
            RecyclerView list = menu.findViewById(R.id.conversations_recycler);
            // The null check covers polls made before the list view exists. Only rows currently
            // laid out are searched.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (name.equals(((TextView) child.findViewById(R.id.conversation_name)).getText().toString())) {
                    // The assignment inside the return stores the row and yields true, since a
                    // child found in the list is not null.
                    return (found[0] = child) != null;
                }
            }
            return false;
        });
        return found[0];
    }

    private ChatFragment openChat(View row) throws Exception {
        row.performClick();
        waitUntil("the chat", () -> menu.tabStacker.getCurrentTopFragment() instanceof ChatFragment
                && menu.tabStacker.getCurrentTopFragment().getView() != null);
        return (ChatFragment) menu.tabStacker.getCurrentTopFragment();
    }

    private static boolean shows(ChatFragment chat, String text) {
        RecyclerView list = chat.getView().findViewById(R.id.messages_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The message text view's id is taken from com.grid.R, not from the app's R.
            if (text.equals(((TextView) list.getChildAt(i).findViewById(com.grid.R.id.message)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static Object read(String path) throws Exception {
        // Slot 0 holds the value and slot 1 marks that an answer arrived. The separate flag is
        // needed because a path with no data reads back as null.
        final Object[] value = {null, null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitUntil("a read of " + path, () -> value[1] != null);
        return value[0];
    }

    private static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    private static void message(Account from, String conversationId, String text, long timestamp) {
        // push creates a new child key under the conversation's messages, and that key also
        // becomes the message's id.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("messages/" + conversationId).push();
        FirebaseMessage message = new FirebaseMessage();
        message.id = ref.getKey();
        message.sender = from.id();
        message.content = text;
        // Timestamps are in seconds; the callers divide milliseconds by 1000.
        message.timestamp = timestamp;
        ref.setValue(message);
    }

    /** A message as the sender's client stores it: the message, then lastMessage/timestamp on both copies. */
    private static void send(Account from, Account to, String conversationId, String text) {
        long now = System.currentTimeMillis() / 1000;
        message(from, conversationId, text, now);
        Map<String, Object> update = new HashMap<>();
        update.put("lastMessage", text);
        update.put("timestamp", now);
        // updateChildren changes only these two keys, leaving each copy's id, users and lastSeen
        // as they were.
        FirebaseDatabase.getInstance().getReference("conversations/" + from.id() + "/" + to.id()).updateChildren(update);
        FirebaseDatabase.getInstance().getReference("conversations/" + to.id() + "/" + from.id()).updateChildren(update);
    }

    private static Map<String, Object> pair(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    @Test
    public void aMatchOpensToAChatThatSendsReceivesAndShowsTyping() throws Exception {
        matchAndOpenMenu();
        ChatFragment chat = openChat(row("bobby_c"));

        ((TextView) chat.getView().findViewById(R.id.message_input)).setText("Hi Bobby");
        chat.getView().findViewById(R.id.send_button).performClick();
        waitUntil("my message shown", () -> shows(chat, "Hi Bobby"));
        // The conversation the app created is named by the sending account's id, then &, then the
        // other's id.
        String id = alice.id() + "&" + bobby.id();
        assertEquals(id, ((Map<?, ?>) read("conversations/" + bobby.id() + "/" + alice.id())).get("id"));
        assertEquals("Hi Bobby", read("conversations/" + bobby.id() + "/" + alice.id() + "/lastMessage"));
        // Only one message exists at this point, so the first value of the messages map is the one
        // just sent.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) read("messages/" + id)).values().iterator().next();
        assertEquals("Hi Bobby", stored.get("content"));
        assertEquals(alice.id(), stored.get("sender"));
        // The input box must be empty after sending.
        assertEquals("", ((TextView) chat.getView().findViewById(R.id.message_input)).getText().toString());

        send(bobby, alice, id, "Hello Alice");
        waitUntil("his message shown", () -> shows(chat, "Hello Alice"));

        TextView typing = chat.getView().findViewById(R.id.typing_indicator);
        // The typing flag sits in the other account's own copy of the conversation, in its
        // usersTyping map keyed by its id.
        String typingPath = "conversations/" + bobby.id() + "/" + alice.id() + "/usersTyping/" + bobby.id();
        write(typingPath, true);
        waitUntil("typing shown", () -> typing.getText().toString().equals(menu.getString(R.string.typing)));
        write(typingPath, false);
        // When typing stops, the header goes back to the tap-for-profile hint.
        waitUntil("typing gone", () -> typing.getText().toString().equals(menu.getString(R.string.tap_for_profile)));
    }

    @Test
    public void aMessageArrivingOutsideTheChatShowsTheDotUntilItIsOpened() throws Exception {
        matchAndOpenMenu();
        // lastSeen is set 100 seconds ago, and the 35 earlier messages are dated from seen-35 (i =
        // 0) to seen-1 (i = 34). All of them come before lastSeen, so they count as read.
        long seen = System.currentTimeMillis() / 1000 - 100;
        String id = bobby.id() + "&" + alice.id();
        for (int i = 0; i < 35; i++) {
            message(bobby, id, "Earlier " + i, seen - 35 + i);
        }
        Map<String, Object> conversation = new HashMap<>();
        conversation.put("id", id);
        conversation.put("users", pair(alice.id(), "alice_c", bobby.id(), "bobby_c"));
        conversation.put("lastSeen", pair(alice.id(), seen, bobby.id(), seen));
        conversation.put("lastMessage", "Earlier 34");
        conversation.put("timestamp", seen);
        // Writing both copies whole gives each side a lastSeen of seen, together with lastMessage
        // Earlier 34, so the row starts out read.
        write("conversations/" + alice.id() + "/" + bobby.id(), conversation);
        write("conversations/" + bobby.id() + "/" + alice.id(), conversation);
        View earlier = row("bobby_c");
        waitUntil("the read conversation listed", () -> "Earlier 34".equals(((TextView) earlier.findViewById(R.id.conversation_last_message)).getText().toString()));
        assertEquals(View.INVISIBLE, chatTabDot().getVisibility());
        assertEquals(View.INVISIBLE, earlier.findViewById(R.id.unread_dot).getVisibility());

        send(bobby, alice, id, "Are you there?");
        // send dates the new message now, after lastSeen, so the tab's dot and then the row's dot
        // must turn visible.
        waitUntil("the tab's dot", () -> chatTabDot().getVisibility() == View.VISIBLE);
        View unread = row("bobby_c");
        waitUntil("the row's dot", () -> unread.findViewById(R.id.unread_dot).getVisibility() == View.VISIBLE);

        // Opens at the newest message, at the bottom; scrolling to the top loads the older page above.
        ChatFragment chat = openChat(unread);
        waitUntil("the newest message shown", () -> shows(chat, "Are you there?"));
        waitUntil("the tab's dot cleared", () -> chatTabDot().getVisibility() == View.INVISIBLE);
        RecyclerView list = chat.getView().findViewById(R.id.messages_recycler);
        // Scrolling far up reaches the top and loads the older page. An item count of 36 means all
        // 35 earlier messages plus the new one.
        list.scrollBy(0, -100000);
        waitUntil("the older page", () -> list.getAdapter().getItemCount() == 36);
        // A second scroll brings the very top into view now that the page has been added.
        list.scrollBy(0, -100000);
        idle();
        assertTrue(shows(chat, "Earlier 0"));
        // The adapter is newest first, with position 0 holding the new message. So position p
        // holds Earlier 35-p: for example, 35 gives Earlier 0 and 1 gives Earlier 34.
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            assertEquals("Earlier " + (35 - position), ((TextView) list.getChildAt(i).findViewById(com.grid.R.id.message)).getText().toString());
        }

        // Leaving the chat must record a new lastSeen for this side. Since seen was set 100
        // seconds back, a value of at least seen+100 means a current time.
        menu.onBackPressed();
        View read = row("bobby_c");
        waitUntil("the row's dot cleared", () -> read.findViewById(R.id.unread_dot).getVisibility() == View.INVISIBLE);
        assertTrue((Long) read("conversations/" + bobby.id() + "/" + alice.id() + "/lastSeen/" + alice.id()) >= seen + 100);
    }

    @Test
    public void aChatLeftNoLongerFollowsTheTypingFlag() throws Exception {
        matchAndOpenMenu();
        ChatFragment chat = openChat(row("bobby_c"));
        TextView typing = chat.getView().findViewById(R.id.typing_indicator);
        menu.onBackPressed();
        // The list must be back on top before the flag changes, so that any change to the
        // indicator could only come from the chat that was left.
        waitUntil("the list", () -> menu.tabStacker.getCurrentTopFragment() instanceof ConversationsFragment);

        String typingPath = "conversations/" + bobby.id() + "/" + alice.id() + "/usersTyping/" + bobby.id();
        write(typingPath, true);
        // Reading the flag back confirms it was stored, so an unchanged indicator means the left
        // chat is no longer listening, not that the write failed.
        assertEquals(true, read(typingPath));
        assertEquals(menu.getString(R.string.tap_for_profile), typing.getText().toString());
    }
}
