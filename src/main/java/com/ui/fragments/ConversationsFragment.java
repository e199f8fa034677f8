package com.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chat.ConversationHelper;
import com.chat.FirebaseConversation;
import com.melranix.R;
import com.obrora.tabstacker.TabStacker;
import com.obvara.ChatUserProfileUpdateEvent;
import com.obvara.ConversationUpdatedEvent;
import com.obvara.ConversationsAddedEvent;
import com.obvara.MatchedProfilesFetchedEvent;
import com.syvitra.AppUserManager;
import com.syvitra.MatchesManager;
import com.ui.activities.MainMenuActivity;
import com.utils.NetworkImageWrapper;
import com.utils.Utils;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Root of the chat tab: the matches that have no conversation yet, then the visible conversations,
 * newest first. A tap opens ChatFragment with the match's profile or with the conversation.
 */
public class ConversationsFragment extends BaseFragment implements TabStacker.TabStackInterface {

    RecyclerView conversationsRecyclerView;
    TextView emptyView;
    ConversationsAdapter adapter;

    /**
     * Rows: a Profile for a match without a conversation, a FirebaseConversation otherwise.
     */
    ArrayList<Object> items = new ArrayList<>();

    /**
     * Ids whose picture was asked for, so rebinding does not ask again while the answer is on its
     * way.
     */
    Set<String> requestedPictures = new HashSet<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversations, container, false);
        inflate(rootView);
        setupUi();
        return rootView;
    }

    private void inflate(View rootView) {
        conversationsRecyclerView = (RecyclerView) rootView.findViewById(R.id.conversations_recycler);
        emptyView = (TextView) rootView.findViewById(R.id.no_conversations_text);
    }

    private void setupUi() {
        conversationsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ConversationsAdapter();
        conversationsRecyclerView.setAdapter(adapter);
        setupConversationList();
    }

    /**
     * Rebuilds the rows from ConversationHelper and MatchesManager. Hidden (blocked or deleted)
     * conversations are left out by getConversationsAsList, and a match whose conversation exists,
     * hidden or not, is not listed again. Does nothing before the view exists.
     */
    public void setupConversationList() {
        if (adapter == null) {
            return;
        }
        items.clear();
        for (Profile match : MatchesManager.getInstance().getMatchedProfilesList()) {
            // Ids missing from the profile cache come back as null.
            if (match != null && ConversationHelper.getInstance().getConversationWithUserId(match.getId()) == null) {
                items.add(match);
            }
        }
        items.addAll(ConversationHelper.getInstance().getConversationsAsList());
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void scrollToTop() {
        // The list exists only after onCreateView, so an earlier call does nothing.
        if (conversationsRecyclerView != null && conversationsRecyclerView.getAdapter() != null) {
            conversationsRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * The same rule as the chat tab's dot in MainMenuActivity: unread when the user has no lastSeen
     * entry, or the last message is strictly later than it.
     */
    private boolean isUnread(FirebaseConversation conversation) {
        String myId = AppUserManager.getInstance().getProfile().getId();
        Date lastSeen = null;
        if (conversation.lastSeen != null && conversation.lastSeen.containsKey(myId)) {
            lastSeen = new Date(conversation.lastSeen.get(myId) * 1000);
        }
        Date lastMessageTime = new Date(conversation.timestamp * 1000);
        return lastSeen == null || lastMessageTime.after(lastSeen);
    }

    private void openChat(Bundle bundle) {
        if (getActivity() == null) {
            return;
        }
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setArguments(bundle);
        ((MainMenuActivity) getActivity()).pushFragment(chatFragment);
    }

    /**
     * Same order as ChatFragment's toolbar: the cached profile's first image, then the picture
     * ConversationHelper holds, else a placeholder while that picture is fetched. The answer comes
     * back as ChatUserProfileUpdateEvent.
     */
    private void setPicture(String profileId, ImageView imageView) {
        Profile cachedProfile = CentralProfilesCache.getInstance().getProfile(profileId);
        String url = ConversationHelper.getInstance().getChatUserProfilePicture(profileId);
        if (cachedProfile != null && cachedProfile.getImages() != null && !cachedProfile.getImages().isEmpty()) {
            NetworkImageWrapper.setRoundImage(getContext(), cachedProfile.getImages().get(0).getUrl(), imageView);
        } else if (url == null || url.equals("not found")) {
            NetworkImageWrapper.setRoundImage(getContext(), R.drawable.placeholder_fullpic_avatar, imageView);
            if (url == null && !requestedPictures.contains(profileId)) {
                requestedPictures.add(profileId);
                ConversationHelper.getInstance().fetchProfilePicture(getContext(), profileId);
            }
        } else {
            NetworkImageWrapper.setRoundImage(getContext(), url, imageView);
        }
    }

    private class ConversationViewHolder extends RecyclerView.ViewHolder {
        ImageView profilePicture;
        TextView name, lastMessage, time;
        View unreadDot;

        public ConversationViewHolder(View itemView) {
            super(itemView);
            profilePicture = (ImageView) itemView.findViewById(R.id.profile_picture);
            name = (TextView) itemView.findViewById(R.id.conversation_name);
            lastMessage = (TextView) itemView.findViewById(R.id.conversation_last_message);
            time = (TextView) itemView.findViewById(R.id.conversation_time);
            unreadDot = itemView.findViewById(R.id.unread_dot);
        }
    }

    private class ConversationsAdapter extends RecyclerView.Adapter<ConversationViewHolder> {

        @Override
        public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.conversation_item_layout, parent, false);
            return new ConversationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ConversationViewHolder holder, int position) {
            Object item = items.get(position);
            if (item instanceof Profile) {
                final Profile match = (Profile) item;
                holder.name.setText(match.getName());
                holder.lastMessage.setText(R.string.new_match_message);
                holder.time.setText("");
                holder.unreadDot.setVisibility(View.VISIBLE);
                if (match.getAvatar() != null) {
                    NetworkImageWrapper.setRoundImage(getContext(), match.getAvatar(), holder.profilePicture);
                } else {
                    setPicture(match.getId(), holder.profilePicture);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(".userProfileExtra", match);
                        openChat(bundle);
                    }
                });
            } else {
                final FirebaseConversation conversation = (FirebaseConversation) item;
                // The cached profile name wins over the name stored in the conversation, as in
                // ChatFragment's toolbar.
                Profile cachedProfile = CentralProfilesCache.getInstance().getProfile(conversation.getOtherId());
                holder.name.setText(cachedProfile != null ? cachedProfile.getName() : conversation.getName());
                holder.lastMessage.setText(conversation.lastMessage);
                holder.time.setText(Utils.getConversationsTimeText(conversation.timestamp));
                holder.unreadDot.setVisibility(isUnread(conversation) ? View.VISIBLE : View.INVISIBLE);
                setPicture(conversation.getOtherId(), holder.profilePicture);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(".conversationExtra", conversation);
                        openChat(bundle);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /*
    EVENTS
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsAddedEvent(ConversationsAddedEvent event) {
        setupConversationList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsUpdatedEvent(ConversationUpdatedEvent event) {
        setupConversationList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchedProfilesFetchedEvent(MatchedProfilesFetchedEvent event) {
        setupConversationList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileUrlAddedEvent(ChatUserProfileUpdateEvent event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; what changed meanwhile is read
        // again here.
        EventBus.getDefault().register(this);
        setupConversationList();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason reason) {
        // ChatFragment and ProfileFragment hide the action bar; this tab root shows it again.
        if (getActivity() != null) {
            ((MainMenuActivity) getActivity()).showActionBar();
        }
        setupConversationList();
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason) {

    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle savedInstanceState) {

    }

    @Override
    public View onSaveTabFragmentInstance(Bundle outState) {
        return null;
    }
}
