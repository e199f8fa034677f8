/*
 * Runs a one-to-one chat screen: it settles which conversation and other user to show from the
 * arguments or from ConversationHelper, lists ChatHelper's sorted messages in a bottom-up
 * RecyclerView, and sends text through sendMessage. While the user types, it sets its own typing
 * flag under both users' conversation nodes, and it listens to the other user's flag to switch the
 * toolbar subtitle. Between onStart and onStop it follows EventBus events for new messages,
 * fetched pages, newly created conversations, avatar updates and blocks. It draws its own toolbar
 * and options menu in place of the activity's action bar. It also wraps each message into lines by
 * measuring words with a Paint before binding it.
 */
package com.ui.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.chat.ChatHelper;
import com.chat.ConversationHelper;
import com.chat.FirebaseConversation;
import com.chat.FirebaseHookupsUser;
import com.chat.FirebaseMessage;
import com.zenmenia.network.ProfileData;
import com.obvara.BlockUserEvent;
import com.obvara.ChatUserProfileUpdateEvent;
import com.obvara.ConversationsAddedEvent;
import com.obvara.MessagesFetchedEvent;
import com.obvara.NewMessageEvent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.reflect.TypeToken;
import com.melranix.R;
import com.syvitra.AppUserManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.ui.activities.MainMenuActivity;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;
import com.zentera.ProfileImage;
import com.utils.NetworkImageWrapper;
import com.utils.Utils;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.obrora.CustomTextView;
import com.obrora.tabstacker.TabStacker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatFragment extends BaseFragment implements TabStacker.TabStackInterface
{
    RecyclerView messagesRecyclerView;
    /**
     * Null until a conversation exists. It comes from the arguments or the helper lookup, is built
     * by sendMessage on the first message, or is adopted in onConversationsAddedEvent; the typing
     * writes and last-seen updates are skipped while it is null.
     */
    private FirebaseConversation conversation;
    /**
     * The participant whose id differs from the current profile's id; its id builds every Firebase
     * typing path and the "myId&otherId" conversation id.
     */
    private FirebaseHookupsUser otherUser;
    EmojiEditText messageInputView;
    View sendButton;
    /**
     * Paths are conversations/<me>/<other>/usersTyping/<me> and its mirror
     * conversations/<other>/<me>/usersTyping/<me>; the other user's flag is read from
     * conversations/<other>/<me>/usersTyping/<other>.
     */
    DatabaseReference myTypingRef, myTypingMirrorRef, otherTypingRef;
    ValueEventListener otherTypingListener;
    TextView isTypingView, usernameView, dayTagTextView, reportView, blockView;
    View dayTagView, customToolbarView, fakeToolbar, fakeMenu, backButton, menuButton, fakeMenuOverlay;
    ImageView profilePicture;
    EmojiPopup emojiPopup;
    MessagesAdapter adapter;
    ChatHelper chatHelper;
    ImageView emojiButton;

    Typeface font;

    /**
     * Set from the display width in onCreateView; onBindViewHolder computes its own local value of
     * the same name from display metrics and margins instead of reading this field.
     */
    int scrWidth = 0;
    Profile otherProfile;

    /**
     * Interval equals duration, so onTick adds nothing and this fires once, 2 s after its last
     * start; afterTextChanged restarts it on every non-empty edit.
     */
    CountDownTimer typingTimer = new CountDownTimer(2000, 2000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Both copies are cleared together so the two conversation nodes agree that this user
            // stopped typing.
            myTypingRef.setValue(false);
            myTypingMirrorRef.setValue(false);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The Paint in onBindViewHolder measures line widths with this typeface, so the manual
        // wrapping follows its glyph widths.
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        scrWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        View fragmentView = inflater.inflate(R.layout.chat_fragment_layout, container, false);

        Bundle args = getArguments();

        // Resolution runs only when no conversation is held yet, so a recreated view keeps the one
        // already found. A profile extra first gives otherUser and a lookup by that user's id; the
        // conversation extra is the fallback.
        if (getArguments() != null && conversation == null) {
            otherProfile = (Profile) args.getSerializable(".userProfileExtra");
            if (otherProfile != null) {
                otherUser = new FirebaseHookupsUser(otherProfile.getId(), otherProfile.getName(), otherProfile.getAvatar());
                conversation = ConversationHelper.getInstance().getConversationWithUserId(otherUser.id);
            }

            if (conversation == null) {
                conversation = (FirebaseConversation) getArguments().getSerializable(".conversationExtra");
            }
        }

        // With a conversation, ChatHelper binds to it and otherUser is rebuilt from the first
        // users key that is not the current id. Without one, ChatHelper is keyed by
        // "myId&otherId", the same format sendMessage uses for a new conversation. With neither,
        // the screen is left.
        if (conversation != null) {
            chatHelper = new ChatHelper(getContext(), conversation);

            for (String userId : conversation.users.keySet()) {
                if (!userId.equals(AppUserManager.getInstance().getProfile().getId())) {
                    otherUser = new FirebaseHookupsUser(userId, conversation.users.get(userId));
                    break;
                }
            }
        } else if (otherUser != null) {
            chatHelper = new ChatHelper(getContext(), AppUserManager.getInstance().getProfile().getId() + "&" + otherUser.id, otherUser);
        } else {
            getActivity().onBackPressed();
        }

        // A cached profile is used at once; otherwise the fetch fills otherProfile later and
        // refreshes the report and block labels.
        if (otherUser != null && otherProfile == null) {
            if (CentralProfilesCache.getInstance().getCachedProfiles().containsKey(otherUser.id)) {
                otherProfile = CentralProfilesCache.getInstance().getCachedProfiles().get(otherUser.id);
            } else {
                fetchProfileFromServer(otherUser.id);
            }
        }

        myTypingRef = FirebaseDatabase.getInstance().getReference(
                "conversations/" + AppUserManager.getInstance().getProfile().getId() + "/" + otherUser.id + "/usersTyping/" + AppUserManager.getInstance().getProfile().getId());

        myTypingMirrorRef = FirebaseDatabase.getInstance().getReference(
                "conversations/" + otherUser.id + "/" + AppUserManager.getInstance().getProfile().getId() + "/usersTyping/" + AppUserManager.getInstance().getProfile().getId());

        otherTypingRef = FirebaseDatabase.getInstance().getReference(
                "conversations/" + otherUser.id + "/" + AppUserManager.getInstance().getProfile().getId() + "/usersTyping/" + otherUser.id);
        // Removed in onDestroyView, so a recreated view does not add a second listener.
        otherTypingListener = otherTypingRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Starts as false. A missing node makes getValue return null, and unboxing that
                // throws; that exception is caught, so a missing or unreadable value shows the
                // tap-for-profile text.
                boolean typing = false;
                try
                {
                    typing = dataSnapshot.getValue(Boolean.class);
                }
                catch (Exception e) {}

                // Checked because the listener is registered before inflate looks up the views.
                if (isTypingView != null)
                    isTypingView.setText(typing ? R.string.typing : R.string.tap_for_profile);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // inflate must run before setupUi and setupToolbar, because both dereference the view
        // fields it assigns.
        inflate(fragmentView);
        setupUi();

        ((MainMenuActivity) getActivity()).hideActionBar();

        // Stands in for the action bar hidden on the line above.
        fakeToolbar.setVisibility(View.VISIBLE);

        setupToolbar();

        return fragmentView;
    }

    /**
     * Asks api/v1/profiles/<id> with "with" set to images and distance. A failure is ignored,
     * which leaves otherProfile null, so the report and block taps do nothing.
     */
    private void fetchProfileFromServer(String profileId)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("with", new String[] {"images", "distance"});

        // The anonymous TypeToken subclass keeps the generic BaseResponse<ProfileData> type so
        // Gson can deserialize into it.
        new APIRequest(Request.Method.GET, "api/v1/profiles/" + profileId, params, true).run(getContext(), new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>(){}) {
            @Override
            public void onSuccess(BaseResponse<ProfileData> response) {
                // Labels are refreshed only if the views exist, since this response may arrive
                // before setupUi or after the view is gone.
                if (response.data.profile != null) {
                    otherProfile = response.data.profile;
                    if (reportView != null && blockView != null) {
                        reportView.setText(String.format(getString(R.string.report_x), otherProfile.getName()));
                        blockView.setText(String.format(getString(R.string.block_x), otherProfile.getName()));
                    }
                }
            }

            @Override
            public void onFailed(VolleyError e) {

            }
        });
    }

    /**
     * Runs from onCreateView and again each time the tab is presented, so name and avatar pick up
     * newer cached data. Tapping the toolbar pushes ProfileFragment with the other user's id.
     */
    private void setupToolbar()
    {
        if (getActivity() != null) {
            customToolbarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileFragment profileFragment = new ProfileFragment();
                    Bundle b = new Bundle();
                    b.putString(".userProfileIdExtra", otherUser.id);
                    profileFragment.setArguments(b);
                    ((MainMenuActivity) getActivity()).pushFragment(profileFragment);
                }
            });

            // Avatar order: first image of a cached profile; else, when ConversationHelper has no
            // picture, a placeholder plus a fetch request; else the helper's picture.
            // onProfileUrlAddedEvent replaces it when an update for this user arrives.
            Profile cachedProfile = CentralProfilesCache.getInstance().getProfile(otherUser.id);
            if (cachedProfile != null && cachedProfile.getImages() != null && !cachedProfile.getImages().isEmpty()) {
                NetworkImageWrapper.setRoundImage(getContext(), cachedProfile.getImages().get(0).getUrl(), profilePicture);
            } else if (ConversationHelper.getInstance().getChatUserProfilePicture(otherUser.id) == null) {
                NetworkImageWrapper.setRoundImage(getContext(), com.grid.R.drawable.placeholder_fullpic_avatar, profilePicture);

                ConversationHelper.getInstance().fetchProfilePicture(getContext(), otherUser.id);
            } else {
                NetworkImageWrapper.setRoundImage(getContext(), ConversationHelper.getInstance().getChatUserProfilePicture(otherUser.id), profilePicture);
            }

            // The cached profile's name is preferred over the name stored with the conversation
            // user.
            if (cachedProfile != null) {
                usernameView.setText(cachedProfile.getName());
            } else {
                usernameView.setText(otherUser.name);
            }
        }
    }

    /**
     * Only looks up views; listeners and content are attached afterwards in setupUi and
     * setupToolbar.
     */
    private void inflate(View fragmentView)
    {
        messagesRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.messages_recycler);
        messageInputView = (EmojiEditText) fragmentView.findViewById(R.id.message_input);
        sendButton = fragmentView.findViewById(R.id.send_button);
        emojiButton = (ImageView) fragmentView.findViewById(R.id.emoji_button);
        dayTagView = fragmentView.findViewById(R.id.chat_day_tag);
        dayTagTextView = (TextView) fragmentView.findViewById(R.id.day_text);
        customToolbarView = fragmentView.findViewById(R.id.chat_custom_toolbar_view);
        usernameView = (TextView) fragmentView.findViewById(R.id.username);
        isTypingView = (TextView) fragmentView.findViewById(R.id.typing_indicator);
        profilePicture = (ImageView) fragmentView.findViewById(R.id.profile_picture);
        fakeToolbar = fragmentView.findViewById(R.id.fake_toolbar);

        fakeMenuOverlay = fragmentView.findViewById(R.id.fake_menu_overlay);
        fakeMenu = fragmentView.findViewById(R.id.fake_options_menu);
        reportView = (TextView) fragmentView.findViewById(R.id.profile_report);
        blockView = (TextView) fragmentView.findViewById(R.id.profile_block);
        menuButton = fragmentView.findViewById(R.id.fake_menu_button);
        backButton = fragmentView.findViewById(R.id.fake_back_button);
    }

    /**
     * Wires the list, emoji popup, typing flag, fake menu and report or block actions; it needs
     * the views from inflate and a non-null chatHelper for setupChatList.
     */
    private void setupUi()
    {
        dayTagView.setAlpha(0);
        // Reverse layout places adapter position 0, the newest message, at the bottom, with older
        // messages stacked above it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        messagesRecyclerView.setLayoutManager(layoutManager);
        setupChatList();
        // When the list's bottom edge rises, as when the keyboard shrinks it, and the newest
        // message was fully visible before, it scrolls back to position 0 after 100 ms so that
        // message stays in view. firstPos is recorded after each layout and starts at -1, so the
        // first layout never scrolls.
        messagesRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            int firstPos = -1;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                LinearLayoutManager lm = (LinearLayoutManager) messagesRecyclerView.getLayoutManager();

                if (((bottom < oldBottom) && (firstPos == 0))) {
                    Log.d("SCROLLING DEBUG", "FIRST VISIBLE POSITION: " + firstPos);
                    messagesRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messagesRecyclerView.scrollToPosition(0);
                        }
                    }, 100);
                }

                firstPos = lm.findFirstCompletelyVisibleItemPosition();
            }
        });

        // Sends the full input text; sendMessage drops blank input and clears the field after
        // sending.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(messageInputView.getText().toString());
            }
        });

        // Anchored on the activity's root layout. The button icon shows a keyboard while the emoji
        // popup is open and a smiley once it is dismissed.
        emojiPopup = EmojiPopup.Builder.fromRootView(((MainMenuActivity) getActivity()).getRootLayout()).
                setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                emojiButton.setImageResource(R.drawable.smiley);
            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                emojiButton.setImageResource(R.drawable.keyboard);
            }
        }).
        build(messageInputView);

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                emojiPopup.toggle();
            }
        });

        messageInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only non-empty text sets the flags, so clearing the field, including sendMessage's
            // setText(""), leaves them for the timer to reset. Example: typing at 0 s and again at
            // 1.5 s keeps both flags true until 3.5 s.
            @Override
            public void afterTextChanged(Editable s) {
                if (conversation == null) return;
                if(!Utils.isNullOrEmpty(s.toString()) && conversation!=null) {
                    myTypingRef.setValue(true);
                    myTypingMirrorRef.setValue(true);
                    typingTimer.cancel();

                    typingTimer.start();
                }
            }
        });

        // The menu is a view in this layout rather than an options menu; the overlay behind it
        // closes it when tapped.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFakeMenu();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        fakeMenuOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFakeMenu();
            }
        });

        // Filled here only when the profile is already known; otherwise fetchProfileFromServer
        // sets the labels once the response arrives.
        if (otherProfile != null) {
            reportView.setText(String.format(getString(R.string.report_x), otherProfile.getName()));
            blockView.setText(String.format(getString(R.string.block_x), otherProfile.getName()));
        }

        // Report and block need the full Profile, so a tap before it loads does nothing.
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (otherProfile != null) {
                    Utils.showReportPopup(getActivity(), otherProfile, null);
                }
            }
        });
        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (otherProfile != null)
                    Utils.showBlockPopup(getActivity(), otherProfile, null);
            }
        });
    }

    /**
     * Menu and overlay always change together; onBackPressed reads the overlay's visibility as the
     * menu's open state.
     */
    private void showFakeMenu()
    {
        fakeMenu.setVisibility(View.VISIBLE);
        fakeMenuOverlay.setVisibility(View.VISIBLE);
    }

    private void hideFakeMenu()
    {
        fakeMenu.setVisibility(View.GONE);
        fakeMenuOverlay.setVisibility(View.GONE);
    }

    /**
     * Does nothing once the input or the activity is gone, as happens when the tab is dismissed
     * late.
     */
    private void hideKeyboard()
    {
        if (messageInputView != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInputView.getWindowToken(), 0);
        }
    }

    /**
     * The first call, or any call when the RecyclerView has no adapter, builds the adapter and
     * adds the scroll listener. Every later call only hands the freshly sorted list to
     * updateMessages, which animates inserted items instead of rebinding everything.
     */
    private void setupChatList()
    {
        if (adapter == null || messagesRecyclerView.getAdapter() == null) {
            adapter = new MessagesAdapter(chatHelper.getMessagesAsSortedList());
            messagesRecyclerView.setAdapter(adapter);
            messagesRecyclerView.scrollToPosition(0);

            messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // The day tag shows while the list is dragged and fades when scrolling stops.
                    // In the reversed list, the last visible position is the oldest message at the
                    // top of the screen.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        dayTagFadeOut();
                    }

                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                        // findLastVisibleItemPosition returns -1 when nothing is laid out, which
                        // the lower bound filters out.
                        if (adapter.getMessages()!= null && adapter.getItemCount() >= lastVisiblePosition && lastVisiblePosition >= 0) {
                            FirebaseMessage lastVisibleMessage = adapter.getMessages().get(lastVisiblePosition);
                            dayTagFadeIn(lastVisibleMessage.timestamp);
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Keeps the day tag text on the day of the topmost visible message while
                    // scrolling continues.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    FirebaseMessage lastVisibleMessage = adapter.getMessages().get(lastVisiblePosition);

                    dayTagTextView.setText(Utils.getChatTagText(lastVisibleMessage.timestamp));

                    // Once the oldest loaded message at the top is completely visible, it asks
                    // ChatHelper for an older page; onMessagesFetchedEvent merges fetched pages
                    // into the list.
                    if (((LinearLayoutManager) messagesRecyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                        chatHelper.fetchMessages(false);
                    }
                }
            });
        } else {
            adapter.updateMessages(chatHelper.getMessagesAsSortedList(), false);
        }
    }

    /**
     * Animates from the current alpha rather than from 0, so a fade-in that interrupts a fade-out
     * continues without a jump; 300 ms to full opacity.
     */
    private void dayTagFadeIn(long timestamp)
    {
        if (dayTagView == null) return;

        dayTagTextView.setText(Utils.getChatTagText(timestamp));
        ObjectAnimator anim = ObjectAnimator.ofFloat(dayTagView, "alpha", dayTagView.getAlpha(), 1);
        anim.setDuration(300);
        anim.start();
    }

    /**
     * Same as the fade-in but toward 0; guarded because a scroll callback can arrive after the
     * view is torn down.
     */
    private void dayTagFadeOut()
    {
        if (dayTagView == null) return;

        ObjectAnimator anim = ObjectAnimator.ofFloat(dayTagView, "alpha", dayTagView.getAlpha(), 0);
        anim.setDuration(300);
        anim.start();
    }

    /**
     * Input that is empty or only whitespace, such as "  " whose trim has length 0, is dropped.
     * The first message builds the conversation locally, registers it and then sends; later
     * messages update the stored last message before sending.
     */
    public void sendMessage(String message)
    {
        if (Utils.isNullOrEmpty(message) || message.trim().length() == 0) return;

        if (conversation == null) {
            conversation = new FirebaseConversation();
            conversation.users = new HashMap<>();
            conversation.users.put(AppUserManager.getInstance().getProfile().getId(), AppUserManager.getInstance().getProfile().getName());
            conversation.users.put(otherUser.id, otherUser.name);
            // Same "myId&otherId" format as the ChatHelper built in onCreateView when no
            // conversation existed.
            conversation.id = AppUserManager.getInstance().getProfile().getId() + "&" + otherUser.id;
            // Milliseconds divided by 1000, so the stored timestamp is in whole seconds.
            conversation.timestamp = System.currentTimeMillis() / 1000;
            conversation.lastMessage = message;
            conversation.usersTyping = new HashMap<>();
            // Both users start with typing false, matching the values the typing refs write.
            conversation.usersTyping.put(AppUserManager.getInstance().getProfile().getId(), false);
            conversation.usersTyping.put(otherUser.id, false);

            ConversationHelper.getInstance().createConversation(conversation);
        } else {
            ConversationHelper.getInstance().updateConversation(conversation, message);
        }

        chatHelper.sendMessage(message);

        // The resulting empty text change does not touch the typing flags, because
        // afterTextChanged skips empty text.
        messageInputView.setText("");
    }

    /**
     * Events for other conversations are ignored. A matching event refreshes the list, jumps to
     * the newest message and marks it as seen, since the user is looking at it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageAddedEvent(NewMessageEvent event)
    {
        if (conversation == null || (!event.conversationId.equals(conversation.id))) {
            return;
        }

        setupChatList();
        messagesRecyclerView.scrollToPosition(0);

        if (conversation != null) {
            ConversationHelper.getInstance().updateLastSeen(conversation);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessagesFetchedEvent(MessagesFetchedEvent event)
    {
        // Captures the position before the list changes, then restores it, so loading more
        // messages does not move the view. An empty list (-1) starts at the newest message.
        int pos = ((LinearLayoutManager) messagesRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        setupChatList();
        messagesRecyclerView.scrollToPosition(Math.max(pos, 0));
    }

    /**
     * Only matters while this screen has no conversation yet: it adopts the one whose other id
     * matches, rebinds ChatHelper to it and refreshes the list from the new helper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsAddedEvent(ConversationsAddedEvent event)
    {
        if (conversation == null && (event.conversation.getOtherId().equals(otherUser.id))) {
            conversation = event.conversation;
            chatHelper = new ChatHelper(getContext(), conversation);
            setupChatList();
            messagesRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * Stores the new URL on otherUser and shows it only when it is non-empty, so a null or empty
     * update keeps the current picture.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileUrlAddedEvent(ChatUserProfileUpdateEvent event)
    {
        if (otherUser != null && otherUser.id.equals(event.id)) {
            otherUser.avatar = event.url;
            if (otherUser.avatar != null && (!otherUser.avatar.equals(""))) {
                NetworkImageWrapper.setRoundImage(getContext(), otherUser.avatar, profilePicture);
            }
        }
    }

    /**
     * A block of this chat's user closes the options menu; events with no profile id are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlocked(BlockUserEvent event)
    {
        if (event.profileId == null || (!otherUser.id.equals(event.profileId))) return;

        hideFakeMenu();
    }

    /**
     * Subscriptions run only between onStart and onStop, so events arriving while the screen is
     * stopped are not handled here.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);

        if (conversation != null) ConversationHelper.getInstance().updateLastSeen(conversation);
    }

    /**
     * The timer is cancelled first, so it cannot fire later; both typing flags are therefore
     * cleared immediately. Last seen is written once more on the way out.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);

        if (typingTimer != null) {
            typingTimer.cancel();
        }

        if (conversation != null && myTypingRef != null) {
            myTypingRef.setValue(false);
        }

        if (conversation != null && myTypingMirrorRef != null) {
            myTypingMirrorRef.setValue(false);
        }

        if (conversation != null) {
            ConversationHelper.getInstance().updateLastSeen(conversation);
        }
    }

    /**
     * Pairs with the addValueEventListener call in onCreateView, which runs again for every new
     * view.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        otherTypingRef.removeEventListener(otherTypingListener);
    }

    /**
     * Greedy wrap: text is split at each single whitespace character, words narrower than the
     * width fill lines through processFitChunk, and wider words are first cut into character
     * chunks. Example: if "hello world" fits but "hello world again" does not, the result is
     * ["hello world", "again"]. Empty input yields [""], one empty line.
     */
    public List<String> splitWordsIntoStringsThatFit(String string, float widthInPixels, Paint paint) {
        String WORD_ITERATOR = "\\s";
        ArrayList<String> resultStrings = new ArrayList<>();
        ArrayList<String> wordsBuffer = new ArrayList<>();
        String[] words = string.split(WORD_ITERATOR);
        for (String word : words) {
            if (paint.measureText(word) < widthInPixels) {
                processFitChunk(widthInPixels, paint, resultStrings, wordsBuffer, word);
            } else {
                List<String> characterWords = splitIntoStringsThatFit(word, widthInPixels, paint);
                for (String characterWord : characterWords) {
                    processFitChunk(widthInPixels, paint, resultStrings, wordsBuffer, characterWord);
                }
            }
        }
        // Flushes the last partly filled line, which the loop never emits by itself.
        if (!wordsBuffer.isEmpty()) {
            resultStrings.add(TextUtils.join(" ", wordsBuffer));
        }
        return resultStrings;
    }

    /**
     * Character split for one word: end grows by one, and when start..end reaches the width,
     * start..end-1 is emitted and the next chunk begins at end-1. Example with equal glyphs of
     * width w and a limit of 3.5w on "abcdefg": "abcd" is too wide, so "abc" is emitted; "defg" is
     * too wide, so "def" is emitted; at the end "g" is emitted.
     */
    private List<String> splitIntoStringsThatFit(String string, float widthInPixels, Paint paint) {
        if (TextUtils.isEmpty(string) || paint.measureText(string) <= widthInPixels) {
            return Arrays.asList(string);
        }

        ArrayList<String> result = new ArrayList<>();
        int start = 0;
        int end = 1;

        while (end <= string.length()) {
            String currentResult = string.substring(start, end);

            if(paint.measureText(currentResult) >= widthInPixels) {
                int endTmp = end - 1;
                result.add(string.substring(start, endTmp));
                start = endTmp;
            }

            // The remainder is added only when end reaches the string length, so the final partial
            // chunk is not lost.
            if (end == string.length()) {
                result.add(string.substring(start, end));
            }

            end++;
        }
        return result;
    }

    /**
     * Tries the chunk on the current line. If the joined line reaches the width, the chunk is
     * taken back, the line is emitted and a new line starts with that chunk. Example: buffer
     * ["hello"] plus "world" too wide emits "hello" and leaves ["world"].
     */
    private void processFitChunk(float widthInPixels, Paint paint, ArrayList<String> resultStrings, ArrayList<String> wordsBuffer, String characterWord) {
        wordsBuffer.add(characterWord);
        if (paint.measureText(TextUtils.join(" ", wordsBuffer)) >= widthInPixels) {
            wordsBuffer.remove(wordsBuffer.size() - 1);
            resultStrings.add(TextUtils.join(" ", wordsBuffer));
            wordsBuffer.clear();
            wordsBuffer.add(characterWord);
        }
    }



    /**
     * Caches the day header, bubble, text and time views of one message row; ids come from both R
     * classes as the layout requires.
     */
    private class MessageViewHolder extends RecyclerView.ViewHolder
    {
        View messageHeader, messageLayout;
        TextView headerText, messageHour;
        CustomTextView messageText;

        public MessageViewHolder(View itemView)
        {
            super(itemView);
            messageHeader = itemView.findViewById(R.id.message_header);
            headerText = (TextView) itemView.findViewById(R.id.day_text);
            messageLayout = itemView.findViewById(R.id.message_layout);
            messageText = (CustomTextView) itemView.findViewById(com.grid.R.id.message);
            messageHour = (TextView) itemView.findViewById(com.grid.R.id.time);
        }
    }

    /**
     * Holds the list it was given and replaces it wholesale in updateMessages; position 0 is the
     * newest message.
     */
    private class MessagesAdapter extends RecyclerView.Adapter<MessageViewHolder>
    {
        private ArrayList<FirebaseMessage> messages;

        public MessagesAdapter(ArrayList<FirebaseMessage> messages)
        {
            this.messages = messages;
        }

        /**
         * When all is false, new items are notified as inserted: at the front for new messages, at
         * the end for an older page (the newest message stays first). A zero or negative
         * difference notifies nothing.
         */
        public void updateMessages(ArrayList<FirebaseMessage> messages, boolean all)
        {
            // Example: old size 20, new size 30 with the same first id is an older page, so
            // positions 20 to 29 are inserted. New size 21 with a different first id is a new
            // message, inserted at 0.
            int difference = messages.size() - this.messages.size();
            int start = difference > 0 && !this.messages.isEmpty() && messages.get(0).id.equals(this.messages.get(0).id) ? this.messages.size() : 0;

            this.messages = messages;

            if (all) {
                notifyDataSetChanged();
            } else {
                for (int i = 0; i < difference; i++) {
                    notifyItemInserted(start + i);
                }
            }
        }

        public ArrayList<FirebaseMessage> getMessages()
        {
            return messages;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.chat_message_layout, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position)
        {
            // A day header is shown on the last position or when this message's day differs from
            // the next, older one. In the reversed list that puts it above the oldest message of
            // each day: with 0 and 1 today and 2 yesterday, headers go on 1 and 2.
            FirebaseMessage message = messages.get(position);

            // header
            if (position == getItemCount() - 1 || (!Utils.getChatTagText(message.timestamp).equals(Utils.getChatTagText(messages.get(position+1).timestamp)))) {
                holder.headerText.setText(Utils.getChatTagText(message.timestamp));
                holder.messageHeader.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.messageHeader.getLayoutParams();
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lp.height = (int) getResources().getDimension(R.dimen.chat_date_indicator_height);
                holder.messageHeader.setLayoutParams(lp);

            } else {
                holder.messageHeader.setVisibility(View.GONE);
            }

            // Own messages sit right with a red bubble and a left margin. The gap above is small
            // when the older neighbour is also mine or there is none, and large when the sender
            // changes.
            if (message.sender.equals(AppUserManager.getInstance().getProfile().getId())) {// me

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.messageLayout.getLayoutParams();
                lp.gravity = Gravity.RIGHT;
                if (position == getItemCount() - 1 || messages.get(position + 1).sender.equals(AppUserManager.getInstance().getProfile().getId())) {
                    lp.topMargin = (int) getResources().getDimension(R.dimen.chat_bubble_small_vertical_spacing);
                } else {
                    lp.topMargin = (int) getResources().getDimension(R.dimen.chat_bubble_large_vertical_spacing);
                }

                lp.leftMargin = (int) getResources().getDimension(R.dimen.chat_message_get_margin);
                lp.rightMargin = 0;

                holder.messageLayout.setLayoutParams(lp);
                holder.messageLayout.setBackgroundResource(R.drawable.chat_bubble_red);
                holder.messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.off_white));
                holder.messageHour.setTextColor(ContextCompat.getColor(getContext(), R.color.off_white));
            } else { // others

                // Other user's messages sit left with a white bubble; the gap above is large only
                // when the older neighbour was sent by me.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.messageLayout.getLayoutParams();
                lp.gravity = Gravity.LEFT;
                if (position != getItemCount() - 1 && messages.get(position + 1).sender.equals(AppUserManager.getInstance().getProfile().getId())) {
                    lp.topMargin = (int) getResources().getDimension(R.dimen.chat_bubble_large_vertical_spacing);
                } else {
                    lp.topMargin = (int) getResources().getDimension(R.dimen.chat_bubble_small_vertical_spacing);
                }
                lp.leftMargin = 0;
                lp.rightMargin = (int) getResources().getDimension(R.dimen.chat_message_get_margin);
                holder.messageLayout.setLayoutParams(lp);

                holder.messageLayout.setBackgroundResource(R.drawable.chat_bubble_white);
                holder.messageText.setTextColor(ContextCompat.getColor(getContext(), com.grid.R.color.black_brown));
                holder.messageHour.setTextColor(ContextCompat.getColor(getContext(), com.grid.R.color.black_brown));
            }

            // Reproduces the text size and typeface to measure wrapping. The usable width is the
            // display width minus both list margins, the bubble's side margin and both lateral
            // text paddings.
            Paint paint = new Paint();
            paint.setTextSize(getResources().getDimension(R.dimen.chat_message_text_size));
            paint.setTypeface(font);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float scrWidth = metrics.widthPixels -
                    (2 * getResources().getDimension(R.dimen.message_list_margin)) - // total recycler views margins
                    getResources().getDimension(R.dimen.chat_message_get_margin) - // margin of the relative layout inside the bubble
                    (2 * getResources().getDimension(R.dimen.chat_message_bubble_lateral_padding)); // total horizontal text padding;

            // Lines are joined with explicit newlines, so the TextView shows exactly this
            // wrapping.
            List<String> splittedLines = splitWordsIntoStringsThatFit(message.content, scrWidth, paint);
            holder.messageText.setText(TextUtils.join("\n", splittedLines));
            int lines = splittedLines.size();

            String tmpLastLine = splittedLines.get(lines - 1);
            Rect textBounds = new Rect();
            paint.getTextBounds(tmpLastLine, 0, tmpLastLine.length(), textBounds);
            // When the last line leaves room for the time, the time is aligned to the text's
            // bottom on the same line, and a one-line message gets extra right padding for it;
            // otherwise the time goes below the text. Each branch removes the other's rule because
            // recycled holders keep the rules from their previous binding.
            if (textBounds.width() < scrWidth - getResources().getDimension(R.dimen.chat_message_extra_padding)) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.messageHour.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, com.grid.R.id.message);
                holder.messageHour.setLayoutParams(params);

                int normalPadding = (int) getResources().getDimension(R.dimen.chat_message_normal_padding);
                int extraPadding = (int) getResources().getDimension(R.dimen.chat_message_extra_padding);

                if (lines == 1) {
                    holder.messageText.setPadding(normalPadding, normalPadding, extraPadding, normalPadding);
                } else {
                    holder.messageText.setPadding(normalPadding, normalPadding, normalPadding, normalPadding);
                }
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.messageHour.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_BOTTOM);
                params.addRule(RelativeLayout.BELOW, com.grid.R.id.message);
                holder.messageHour.setLayoutParams(params);
            }

            holder.messageHour.setText(Utils.getMessageHourMinute(message.timestamp));
        }

        @Override
        public int getItemCount()
        {
            // A null list counts as zero items.
            return messages == null ? 0 : messages.size();
        }
    }

    /**
     * An open fake menu consumes the back press and closes; otherwise false is returned and the
     * press is left unhandled here.
     */
    @Override
    public boolean onBackPressed()
    {
        if (fakeMenuOverlay.getVisibility() == View.VISIBLE) {
            hideFakeMenu();
            return true;
        }

        return false;
    }

    /**
     * Re-applies the toolbar state each time this tab comes back to the front, because a dismissal
     * hid the fake toolbar.
     */
    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason reason)
    {
        if (getActivity() != null) {
            (((MainMenuActivity) getActivity())).hideActionBar();
            fakeToolbar.setVisibility(View.VISIBLE);
        }

        setupToolbar();
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle savedInstanceState)
    {

    }

    /**
     * Nothing is saved, and no view is returned for restoring.
     */
    @Override
    public View onSaveTabFragmentInstance(Bundle outState)
    {
        return null;
    }

    /**
     * Hides the fake toolbar and the keyboard when another tab fragment takes the screen.
     */
    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason)
    {
        fakeToolbar.setVisibility(View.GONE);
        hideKeyboard();
    }
}
