/*
 * Runs the main screen: a bottom TabLayout where each tab keeps its own fragment stack in a
 * TabStacker, plus a match overlay, an add-picture overlay and a match toast. Every tab change
 * goes through one listener. It records the tab being left in navStack, then shows or restores the
 * chosen tab's root fragment. onBackPressed works through overlays, then fragments, then that tab
 * history, in that order. Deep links, toast data and a profile fetch all finish by selecting the
 * chat tab and pushing a fragment above it. Main-thread EventBus subscribers hide the tabs while
 * the keyboard is open and toggle the chat tab's unread dot, and each resume sends the location
 * and checks the session.
 */
package com.ui.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.AnalyticsWrapper;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.chat.ConversationHelper;
import com.chat.FirebaseConversation;
import com.chat.FirebaseHookupsUser;
import com.zenmenia.network.ProfileData;
import com.obvara.ConversationUpdatedEvent;
import com.obvara.ConversationsAddedEvent;
import com.obvara.KeyboardHideEvent;
import com.obvara.KeyboardShowEvent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.reflect.TypeToken;
import com.grid.DiscoverInterface;
import com.grid.DiscoveryFooterStyle;
import com.grid.DiscoveryFragment;
import com.melranix.BuildConfig;
import com.melranix.R;
import com.syvitra.AppUserManager;
import com.syvitra.MatchesManager;
import com.network.APIManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.NoInternetEvent;
import com.network.TypedAPIRequestListener;
import com.ui.fragments.BaseFragment;
import com.ui.fragments.ChatFragment;
import com.ui.fragments.ConversationsFragment;
import com.ui.fragments.HomeFragment;
import com.ui.fragments.ProfileFragment;
import com.ui.fragments.SwipegameFragment;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;
import com.utils.NetworkImageWrapper;
import com.utils.SingleShotLocationProvider;
import com.utils.Utils;
import com.obrora.ViewPosition;
import com.obrora.tabstacker.TabStacker;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainMenuActivity extends BaseActivity {

    /**
     * These are indexes into mainTabs and must follow the order tabs are added in setupTabbar,
     * where the discovery tab is added only for the withGrid flavor, so without it swipe and chat
     * move up by one. Profile and home both use index 0.
     */
    public static final int PROFILE_TAB_POSITION = 0;
    public static final int HOME_TAB_POSITION = 0;

    public static final int DISCOVERY_TAB_POSITION = 1;
    /**
     * Evaluates to 2 in the withGrid flavor and 1 otherwise, so CHAT_TAB_POSITION below becomes 3
     * or 2 to match the tabs actually added.
     */
    public static final int SWIPEGAME_TAB_POSITION = BuildConfig.FLAVOR_grid.equals("withGrid") ? 2 : 1;
    public static final int CHAT_TAB_POSITION = SWIPEGAME_TAB_POSITION + 1;
    /**
     * Each tag is used three ways: as the TabLayout tab tag that the selection listener switches
     * on, as the name passed to tabStacker.switchToTab, and as an entry in navStack.
     */
    public static final String PROFILE_TAB_TAG = ".profileTab";
    public static final String HOME_TAB_TAG = ".homeTab";
    public static final String DISCOVERY_TAB_TAG = ".discoveryTab";
    public static final String SWIPEGAME_TAB_TAG = ".swipegameTab";
    public static final String CHAT_TAB_TAG = ".chatTab";


    protected Toolbar toolbar;

    protected ViewGroup root;
    public TabLayout mainTabs;
    public View unreadMessagesIndicator;
    /**
     * Made visible by showAddProfilePictureOverlay and hidden again by its Later button or by the
     * first back press.
     */
    public View addProfilePictureOverlay;
    /**
     * The overlay's chat and keep-playing listeners are set again on every showMatchOverlay call,
     * so they always refer to the latest match.
     */
    protected View matchOverlay;
    /**
     * Holds one fragment stack per tab inside fragment_placeholder. It is built in onCreate and
     * restored from saved state when there is any.
     */
    public TabStacker tabStacker;
    /**
     * Tabs left earlier, with the most recent on top. pushToNavStack keeps each tag at most once,
     * and onBackPressed pops from it to go back across tabs.
     */
    Stack<String> navStack;
    /**
     * The tag of the tab now shown. onTabSelected pushes it to navStack before overwriting it, so
     * it needs a value before the first select().
     */
    String currentTab;

    /**
     * Each tab's root fragment is created lazily by its show method and reused afterwards, so a
     * root keeps its state across tab switches. The setters let other code replace the kept
     * instance.
     */
    protected ConversationsFragment conversationsFragment;
    protected SwipegameFragment swipegameFragment;
    protected ProfileFragment profileFragment;
    protected HomeFragment homeFragment;
    protected DiscoveryFragment discoveryFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lays content out beneath the status bar, with the stable flag keeping that layout steady
        // as system bars change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        Log.d("LIFECYCLE DEBUG", "MAIN ON CREATE");
        // The unread-indicator handlers read conversations from this helper, and getToastData
        // checks matched ids loaded through MatchesManager.
        ConversationHelper.getInstance().init(AppUserManager.getInstance().getProfile());
        MatchesManager.getInstance().fetchMatchedProfiles(getBaseContext());


        setContentView(R.layout.activity_main_menu);

        this.attachKeyboardListeners();

        // The stacker targets fragment_placeholder, so it is built after setContentView. Its saved
        // stacks are restored before any tab gets selected below.
        tabStacker = new TabStacker(getSupportFragmentManager(), R.id.fragment_placeholder);

        if (savedInstanceState != null) {
            tabStacker.restoreInstance(savedInstanceState);

        }

        navStack = new Stack();
        // inflate must run before setupUi, because the toolbar and tab bar setup use the views it
        // finds.
        inflate();
        setupUi();
        // When parseDeeplink returns false, the swipe tab opens. currentTab is set first, so the
        // listener pushes the swipe tag itself and navStack starts as [swipe].
        if (!parseDeeplink()) {
            currentTab = SWIPEGAME_TAB_TAG;
            mainTabs.getTabAt(SWIPEGAME_TAB_POSITION).select();
        }

    }

    /**
     * toolbarLayout and toastLayout are not declared in this class, so they are inherited from
     * BaseActivity.
     */
    private void inflate() {
        // The toolbar id comes from the grid library's R class, unlike the other ids here.
        toolbar = findViewById(com.grid.R.id.toolbar);
        toolbarLayout = findViewById(R.id.toolbar_layout);
        root = findViewById(R.id.root);
        mainTabs = findViewById(R.id.main_tabs);
        addProfilePictureOverlay = findViewById(R.id.add_picture_overlay);
        matchOverlay = findViewById(R.id.matches_overlay);
        toastLayout = findViewById(R.id.toast);
    }

    private void setupUi() {
        setSupportActionBar(toolbar);
        setupTabbar();
        setupToast();
    }

    private void setupTabbar() {

        View tabView;
        ImageView tabIcon;
        TabLayout.Tab tab;

        // Each tab gets its own inflated copy of the same layout. Only the icon differs, and the
        // chat copy also supplies the unread dot.
        tabView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, mainTabs, false);
        tabIcon = tabView.findViewById(R.id.tab_icon);
        tabIcon.setImageResource(R.drawable.my_profile_selector);
        tab = mainTabs.newTab().setCustomView(tabView).setTag(PROFILE_TAB_TAG);
        mainTabs.addTab(tab);

        // The discovery tab is added only in the withGrid flavor, which is why the swipe and chat
        // positions shift.
        if (BuildConfig.FLAVOR_grid.equals("withGrid")) {
            tabView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, mainTabs, false);
            tabIcon = tabView.findViewById(R.id.tab_icon);
            tabIcon.setImageResource(R.drawable.discovery_selector);
            tab = mainTabs.newTab().setCustomView(tabView).setTag(DISCOVERY_TAB_TAG);
            mainTabs.addTab(tab);
        }
        tabView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, mainTabs, false);
        tabIcon = tabView.findViewById(R.id.tab_icon);
        tabIcon.setImageResource(R.drawable.swipe_selector);
        tab = mainTabs.newTab().setCustomView(tabView).setTag(SWIPEGAME_TAB_TAG);
        mainTabs.addTab(tab);

        tabView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, mainTabs, false);
        // Kept so that showUnreadIndicator can toggle the dot on the chat tab.
        unreadMessagesIndicator = tabView.findViewById(R.id.dot);
        tabIcon = tabView.findViewById(R.id.tab_icon);
        tabIcon.setImageResource(R.drawable.chat_selector);
        tab = mainTabs.newTab().setCustomView(tabView).setTag(CHAT_TAB_TAG);
        mainTabs.addTab(tab);


        // The listener is attached only after all tabs are added, so any selection TabLayout makes
        // while they are being added never reaches it.
        mainTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Records the tab being left before currentTab is overwritten. For example,
                // leaving chat for profile pushes chat.
                pushToNavStack(currentTab);
                switch (String.valueOf(tab.getTag())) {
                    case PROFILE_TAB_TAG:
                        onProfileTabSelected(false);
                        currentTab = PROFILE_TAB_TAG;
                        break;
                    case HOME_TAB_TAG:
                        onHomeTabSelected(false);
                        currentTab = HOME_TAB_TAG;
                        break;
                    case DISCOVERY_TAB_TAG:
                        onDiscoveryTabSelected(false);
                        currentTab = DISCOVERY_TAB_TAG;
                        break;
                    case SWIPEGAME_TAB_TAG:
                        onSwipegameTabSelected(false);
                        currentTab = SWIPEGAME_TAB_TAG;
                        break;
                    case CHAT_TAB_TAG:
                        onChatTabSelected(false);
                        currentTab = CHAT_TAB_TAG;
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                switch (String.valueOf(tab.getTag())) {
                    case PROFILE_TAB_TAG:
                        onProfileTabSelected(true);
                        break;
                    case HOME_TAB_TAG:
                        onHomeTabSelected(true);
                        break;
                    case DISCOVERY_TAB_TAG:
                        onDiscoveryTabSelected(true);
                        break;
                    case SWIPEGAME_TAB_TAG:
                        onSwipegameTabSelected(true);
                        currentTab = SWIPEGAME_TAB_TAG;
                        break;
                    case CHAT_TAB_TAG:
                        onChatTabSelected(true);
                        break;
                }
            }
        });
    }

    /**
     * Drops any earlier copy of the tag before pushing, so each tag appears once. For example,
     * [profile, chat] plus profile becomes [chat, profile]. Removing through the iterator lets the
     * loop delete entries while walking the stack.
     */
    private void pushToNavStack(String tag) {
        Iterator<String> i = navStack.iterator();
        while (i.hasNext()) {
            if (i.next().equals(tag)) {
                i.remove();
            }
        }

        navStack.push(tag);
    }

    public ViewGroup getRootLayout() {
        return root;
    }

    /**
     * Reselecting drops the tab's stack and starts a fresh ProfileFragment. A plain select
     * restores the tab's saved stack, and when switchToTab returns false the kept or a new root
     * fragment is placed instead.
     */
    private void onProfileTabSelected(boolean reselected) {
        if (reselected) {
            tabStacker.clearTabStack();
            profileFragment = new ProfileFragment();
            showProfileFragment();
        } else {

            if (!tabStacker.switchToTab(PROFILE_TAB_TAG)) {

                showProfileFragment();
            }
        }
    }

    private void showProfileFragment() {
        // After a reselect has assigned a new fragment, this check reuses it, so only a null field
        // creates one here.
        if (profileFragment == null) {
            profileFragment = new ProfileFragment();
        }
        // replaceFragment puts the fragment as the root of the current tab's stack.
        tabStacker.replaceFragment(profileFragment, null);
    }

    private void onHomeTabSelected(boolean reselected) {
        if (reselected) {
            // On reselect, a home list already on top scrolls to its start. Otherwise the tab's
            // stack is cleared back to a home root.
            if (tabStacker.getCurrentTopFragment() instanceof HomeFragment) {
                homeFragment.scrollToTop();
            } else {
                tabStacker.clearTabStack();
                showHomeFragment();
            }
        } else {

            if (!tabStacker.switchToTab(HOME_TAB_TAG)) {

                showHomeFragment();
            }
        }
    }

    private void showHomeFragment() {
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        tabStacker.replaceFragment(homeFragment, null);
    }

    private void onDiscoveryTabSelected(boolean reselected) {
        if (reselected) {
            // On reselect, a grid on top scrolls up. A ProfileFragment on top, as opened from the
            // grid, goes back one step through its own onBackPressed. Anything else clears the
            // stack and shows the grid again.
            if (tabStacker.getCurrentTopFragment() instanceof DiscoveryFragment) {
                discoveryFragment.scrollToTop();
            } else if (tabStacker.getCurrentTopFragment() instanceof ProfileFragment) {
             ((ProfileFragment) tabStacker.getCurrentTopFragment()).onBackPressed();
            }else{
                tabStacker.clearTabStack();
                showDiscoveryFragment();
            }
        } else {

                // Restores the discovery stack if the stacker has one, otherwise places the kept
                // or newly built grid.
                if (!tabStacker.switchToTab(DISCOVERY_TAB_TAG)) {
                    showDiscoveryFragment();
                }
            }

    }

    private void showDiscoveryFragment() {
        if (discoveryFragment == null) {
            discoveryFragment = createDiscoveryFragment();
        }

        tabStacker.replaceFragment(discoveryFragment, null);
    }

    /**
     * Builds the grid fragment with its callbacks wired to this activity, the toolbar logo and the
     * footer style. showDiscoveryFragment calls it once and keeps the result.
     */
    public DiscoveryFragment createDiscoveryFragment() {
        DiscoveryFragment fragment = new DiscoveryFragment();
        fragment.setDiscoverInterface(new DiscoverInterface() {
            @Override
            public void onFragmentDismissed(TabStacker.DismissReason reason) {

            }

            @Override
            public void onFragmentPresented(TabStacker.PresentReason reason) {
                // The action bar is hidden every time the grid is presented.
                hideActionBar();
            }

            @Override
            public void onGridItemTapped(int sectionPosition, Profile profile, View view, ViewPosition position, int scrollOffset, int scrollPosition) {
                // The window switches to fullscreen before the tapped profile opens over the grid.
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);
                ProfileFragment profileFragment = new ProfileFragment();
                // Postponing holds the fragment's enter transition until
                // startPostponedEnterTransition is called on it.
                profileFragment.postponeEnterTransition();
                Bundle bundle = new Bundle();
                bundle.putSerializable(".userProfileExtra", profile);
                bundle.putBoolean(".isFromDiscoveryExtra", true);
                bundle.putBoolean(DiscoveryFragment.FROM_DISCOVERY, true);
                // The stored position is one less than the tapped section; for example, section 5
                // is saved as 4.
                bundle.putInt(DiscoveryFragment.DISCOVERY_POSITION, sectionPosition - 1);
                bundle.putInt(".scrollOffset", scrollOffset);
                bundle.putInt(".scrollPosition", scrollPosition);
                bundle.putSerializable(".viewPositionExtra", position);
                profileFragment.setArguments(bundle);
                // addFragment stacks the profile above the grid on the discovery tab, which is the
                // case the ProfileFragment branch of onDiscoveryTabSelected handles.
                tabStacker.addFragment(profileFragment, null);
            }

            @Override
            public void onShowMatchOverlay(Profile profile) {
                // The id is added before the overlay shows, so getToastData later skips a toast
                // for this same profile.
                MatchesManager.getInstance().getMatchedProfilesIds().add(profile.getId());
                showMatchOverlay(profile);
            }
        });
        fragment.setToolbarLogoResId(com.melranix.R.drawable.toolbar_logo);

        // The footer uses app drawables for its background and its load-more button.
        DiscoveryFooterStyle discoverStyle = new DiscoveryFooterStyle();
        discoverStyle.backgroundResId = R.drawable.discover_footer_background;
        discoverStyle.loadMoreButtonBackgroundResId = R.drawable.main_red_button_selector;
        fragment.setStyle(discoverStyle);
        return fragment;
    }

    private void onSwipegameTabSelected(boolean reselected) {
        if (reselected) {
            // Reselecting swipe with a ProfileFragment on top goes back one step through that
            // fragment. Otherwise the stack is cleared and the swipe root is shown again.
            if (tabStacker.getCurrentTopFragment() instanceof ProfileFragment) {
                ((ProfileFragment) tabStacker.getCurrentTopFragment()).onBackPressed();
            }else{
                tabStacker.clearTabStack();
                showSwipegameFragment();
            }
        } else {
            // When the stacker has no stack for the swipe tab, the kept or a new SwipegameFragment
            // becomes its root.
            if (!tabStacker.switchToTab(SWIPEGAME_TAB_TAG)) {
                showSwipegameFragment();
            }

        }
    }


    public void showSwipegameFragment() {
        if (swipegameFragment == null) {
            swipegameFragment = new SwipegameFragment();
        }
        tabStacker.replaceFragment(swipegameFragment, null);
    }

    private void onChatTabSelected(boolean reselected) {
        if (reselected) {
            // On reselect, a conversations list on top scrolls up. Otherwise the chat stack is
            // cleared back to the list.
            if (tabStacker.getCurrentTopFragment() instanceof ConversationsFragment) {
                conversationsFragment.scrollToTop();
            } else {
                tabStacker.clearTabStack();
                showChatFragment();
            }
        } else {
            if (!tabStacker.switchToTab(CHAT_TAB_TAG)) {
                showChatFragment();
            }
        }
    }

    public void showChatFragment() {
        if (conversationsFragment == null) {
            conversationsFragment = new ConversationsFragment();
        }

        tabStacker.replaceFragment(conversationsFragment, null);
    }

    /**
     * Pushes onto the current tab's stack, so callers here select the target tab first. The shared
     * views are passed on to the stacker.
     */
    public void pushFragment(Fragment fragment, View... sharedViews) {
        tabStacker.addFragment(fragment, null, sharedViews);
    }


    public void showAddProfilePictureOverlay(final int swipeCount) {
        // Only counts 3 and 15 send analytics events; any other count shows the overlay with no
        // event. The Later listener is replaced on each call, so its skip event matches the latest
        // count.
        if (swipeCount == 3) {
            AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload3Swipes::Show", "TUTORIAL::PictureUpload3Swipes::Show", null);
        } else if (swipeCount == 15) {
            AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload15Swipes::Show", "TUTORIAL::PictureUpload15Swipes::Show", null);
        }
        addProfilePictureOverlay.setVisibility(View.VISIBLE);
        Button later = addProfilePictureOverlay.findViewById(R.id.later);

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAddProfilePictureOverlay();
                if (swipeCount == 3) {
                    AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload3Swipes::Skip", "TUTORIAL::PictureUpload3Swipes::Skip", null);
                } else if (swipeCount == 15) {
                    AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload15Swipes::Skip", "TUTORIAL::PictureUpload15Swipes::Skip", null);
                }
            }
        });
    }

    public void hideAddProfilePictureOverlay() {
        addProfilePictureOverlay.setVisibility(View.GONE);
    }

    /**
     * The image views and click listeners are reused each time the overlay is shown. The user's
     * image is set only when their profile has images; a match without images gets a placeholder.
     */
    public void showMatchOverlay(Profile otheruserProfile) {
        matchOverlay.setVisibility(View.VISIBLE);
        Button chat = matchOverlay.findViewById(R.id.chat);
        Button keepPlaying = matchOverlay.findViewById(R.id.keep_playing);
        ImageView myProfilePicture = matchOverlay.findViewById(R.id.my_profile_picture);
        ImageView otherProfilePicture = matchOverlay.findViewById(R.id.other_profile_picture);

        // When the user has images but no avatar, gender picks the placeholder: "male" gets the
        // male one, and any other value gets the female one.
        if (!AppUserManager.getInstance().getProfile().getImages().isEmpty()) {
            String avatar = AppUserManager.getInstance().getProfile().getAvatar();
            if (!Utils.isNullOrEmpty(avatar)) {
                NetworkImageWrapper.setRoundImage(getBaseContext(), avatar, myProfilePicture);
            } else {
                if (AppUserManager.getInstance().getProfile().getGender().equals("male")) {
                    NetworkImageWrapper.setRoundImage(getBaseContext(), R.drawable.placeholder_fullpic_avatar, myProfilePicture);
                } else {
                    NetworkImageWrapper.setRoundImage(getBaseContext(), R.drawable.placeholder_fullpic_female_avatar, myProfilePicture);

                }
            }
        }

        if (!otheruserProfile.getImages().isEmpty()) {
            NetworkImageWrapper.setRoundImage(getBaseContext(), otheruserProfile.getImages().get(0).getUrl(), otherProfilePicture);
        } else {
            // The placeholder, in place of the previous match's picture.
            NetworkImageWrapper.setRoundImage(getBaseContext(), R.drawable.placeholder_fullpic_avatar, otherProfilePicture);
        }

        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the whole users node once. If the read is cancelled, nothing happens and
                // the overlay stays open.
                final DatabaseReference mReference = FirebaseDatabase.getInstance().getReference("users");
                mReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        FirebaseHookupsUser toUser;
                        if (!dataSnapshot.hasChild(otheruserProfile.getId())) {
                            toUser = new FirebaseHookupsUser(otheruserProfile.getId(), otheruserProfile.getName());
                        } else {
                            toUser = dataSnapshot.child(otheruserProfile.getId()).getValue(FirebaseHookupsUser.class);
                        }
                        // Selecting the chat tab first shows the conversations list, and the
                        // ChatFragment is then pushed above it on that tab.
                        hideMatchOverlay();
                        mainTabs.getTabAt(CHAT_TAB_POSITION).select();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(".userProfileExtra", otheruserProfile);
                        ChatFragment chatFragment = new ChatFragment();
                        chatFragment.setArguments(bundle);
                        pushFragment(chatFragment);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });
        keepPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the overlay; the swipe screen underneath stays as it was.
                hideMatchOverlay();
            }
        });
    }

    public void hideMatchOverlay() {
        matchOverlay.setVisibility(View.GONE);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform dimension is missing, and the method then
        // returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getActionBarSize() {
        // Resolves actionBarSize from the current theme, defaulting to 0. The TypedArray must be
        // recycled after reading.
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return actionBarSize;
    }


    public void showUnreadIndicator(boolean showUnreadIndicator) {
        // The null check covers calls made before setupTabbar has found the dot. INVISIBLE keeps
        // the dot's space in the tab layout.
        if (unreadMessagesIndicator != null) {
            unreadMessagesIndicator.setVisibility(showUnreadIndicator ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is used by the first step that applies, in this order: the picture overlay, the
        // match overlay, the top fragment's own onBackPressed, the tab's fragment stack, and then
        // the tab history. When all of these are empty, the default back runs.
        if (addProfilePictureOverlay.getVisibility() == View.VISIBLE) {
            hideAddProfilePictureOverlay();
        } else if (matchOverlay.getVisibility() == View.VISIBLE) {
            hideMatchOverlay();
        } else if (tabStacker.getCurrentTopFragment() instanceof BaseFragment && ((BaseFragment) tabStacker.getCurrentTopFragment()).onBackPressed()) {
        } else if (!tabStacker.onBackPressed()) {
            // Example: navStack is [swipe] while chat shows. The pop gives swipe, and select()
            // runs the listener, which pushes chat to make [chat].
            if (!navStack.isEmpty()) {
                switch (navStack.pop()) {
                    case PROFILE_TAB_TAG:
                        mainTabs.getTabAt(PROFILE_TAB_POSITION).select();
                        break;
                    case HOME_TAB_TAG:
                        mainTabs.getTabAt(HOME_TAB_POSITION).select();
                        break;
                    case DISCOVERY_TAB_TAG:
                        mainTabs.getTabAt(DISCOVERY_TAB_POSITION).select();
                        break;
                    case SWIPEGAME_TAB_TAG:
                        mainTabs.getTabAt(SWIPEGAME_TAB_POSITION).select();
                        break;
                    case CHAT_TAB_TAG:
                        mainTabs.getTabAt(CHAT_TAB_POSITION).select();
                        break;
                }
                // This second pop removes the entry the listener just pushed for the tab being
                // left, so going back adds no history. In the example above it leaves [].
                if (!navStack.isEmpty())
                    navStack.pop();
            } else {
                super.onBackPressed();
            }
        }

    }

    /**
     * Receive Events
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        Utils.showNoInternetPopup(this, getString(R.string.ok), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
       public void onKeyboardShowEvent(KeyboardShowEvent event) {
        // Hides the bottom tabs while the keyboard is open. The null check covers an event that
        // arrives before inflate sets mainTabs.
        if (mainTabs != null) {
            mainTabs.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardHideEvent(KeyboardHideEvent event) {
        // Shows the tabs again after 100 ms rather than at once. The Handler is created on the
        // main thread, where this subscriber runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mainTabs != null) {
                    mainTabs.setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsUpdatedEvent(ConversationUpdatedEvent event) {
        // The dot shows if any conversation has no lastSeen entry for the current user, or has a
        // last message newer than that entry. Both times are multiplied by 1000 before building a
        // Date. For example, timestamp 100 and lastSeen 90 give 100000 after 90000, so the
        // conversation counts as unread.
        boolean showUnreadIndicator = false;
        for (FirebaseConversation conversation : ConversationHelper.getInstance().getConversationsAsList()) {
            Date lastSeen = null;
            if (conversation.lastSeen != null && conversation.lastSeen.containsKey(AppUserManager.getInstance().getProfile().getId())) {
                lastSeen = new Date(conversation.lastSeen.get(AppUserManager.getInstance().getProfile().getId()) * 1000);
            }
            Date lastMessageTime = new Date(conversation.timestamp * 1000);

            // The first unread conversation ends the loop. An empty list leaves the dot hidden.
            if (lastSeen == null || lastMessageTime.after(lastSeen)) {
                showUnreadIndicator = true;
                break;
            }
        }
        showUnreadIndicator(showUnreadIndicator);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsAddedEvent(ConversationsAddedEvent event) {
        // Runs the same unread check as onConversationsUpdatedEvent, here after conversations are
        // added.
        boolean showUnreadIndicator = false;
        for (FirebaseConversation conversation : ConversationHelper.getInstance().getConversationsAsList()) {
            Date lastSeen = null;
            if (conversation.lastSeen != null && conversation.lastSeen.containsKey(AppUserManager.getInstance().getProfile().getId())) {
                lastSeen = new Date(conversation.lastSeen.get(AppUserManager.getInstance().getProfile().getId()) * 1000);
            }
            Date lastMessageTime = new Date(conversation.timestamp * 1000);

            if (lastSeen == null || lastMessageTime.after(lastSeen)) {
                showUnreadIndicator = true;
                break;
            }
        }
        showUnreadIndicator(showUnreadIndicator);
    }


    public Toolbar getToolbar() {
        return toolbar;
    }

    public View getBottomNavBar() {
        return mainTabs;
    }

    public SwipegameFragment getSwipegameFragment() {
        return swipegameFragment;
    }

    /**
     * Replaces the instance that showSwipegameFragment reuses as the swipe tab's root.
     */
    public void setSwipegameFragment(SwipegameFragment swipegameFragment) {
        this.swipegameFragment = swipegameFragment;
    }

    public ProfileFragment getMyProfileFragment() {
        return profileFragment;
    }

    public void setMyProfileFragment(ProfileFragment myProfileFragment) {
        this.profileFragment = myProfileFragment;
    }

    public ConversationsFragment getConversationsFragment() {
        return conversationsFragment;
    }

    public DiscoveryFragment getDiscoveryFragment() {
        return discoveryFragment;
    }

    /**
     * Replaces the grid that showDiscoveryFragment reuses. A fragment set here does not get the
     * callbacks or style from createDiscoveryFragment unless it was built by it.
     */
    public void setDiscoveryFragment(DiscoveryFragment discoveryFragment) {
        this.discoveryFragment = discoveryFragment;
    }


    /**
     * For "match", the chat tab opens. When scenario is not empty, a profile is pushed by id
     * only, under .userProfileIdExtra. For "message", the profile is fetched first. Other types do
     * nothing. currentTab is set before select(), so the listener pushes the chat tag itself onto
     * navStack.
     */
    @Override
    protected void onUrlParsed(String receiver, String url, String type, String scenario, String profileId) {
        if ("match".equals(type)) {
            currentTab = CHAT_TAB_TAG;
            mainTabs.getTabAt(CHAT_TAB_POSITION).select();
            if (scenario != null && !scenario.equals("")) {
                ProfileFragment profileFragment = new ProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(".userProfileIdExtra", profileId);
                profileFragment.setArguments(bundle);
                pushFragment(profileFragment);
            }
        } else if ("message".equals(type)) {
            // For a message link, the chat opens only after the profile arrives, in
            // fetchProfileAndGoToChat.
            fetchProfileAndGoToChat(profileId);
        }
    }

    /**
     * Requests the profile with its images, hiding the action bar first. On success with a
     * profile, it selects the chat tab and pushes a ChatFragment for it above the list. A failure
     * or a null profile leaves the screen as it is.
     */
    private void fetchProfileAndGoToChat(String profileId) {
        Map<String, Object> params = new HashMap<>();
        params.put("with", new String[]{"images"});
        hideActionBar();
        new APIRequest(Request.Method.GET, "api/v1/profiles/" + profileId,
                params, true).run(this, new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<ProfileData> response) {
                if (response.data.profile != null) {
                    // currentTab is set before select() here too, so the listener pushes the chat
                    // tag onto navStack.
                    currentTab = CHAT_TAB_TAG;
                    mainTabs.getTabAt(CHAT_TAB_POSITION).select();

                    ChatFragment chatFragment = new ChatFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(".userProfileExtra", response.data.profile);
                    chatFragment.setArguments(bundle);
                    pushFragment(chatFragment);
                }
            }

            @Override
            public void onFailed(VolleyError error) {
            }
        });
    }

    @Override
    protected void getToastData(String data) {
        // Without a toast layout there is nothing to show, so no lookup or request is made.
        if (toastLayout == null) {
            return;
        }
        // The id is everything after the first "profileId=". For example, "a?profileId=42" gives
        // "42".
        String profileId = data.substring(data.indexOf("profileId=") + "profileId=".length());
        // No toast is shown for the user's own id or for a profile already among the matched ids.
        if (AppUserManager.getInstance().getProfile().getId().equals(profileId)) {
            return;
        }
        if (MatchesManager.getInstance().getMatchedProfilesIds().contains(profileId)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("with", new String[]{"images"});
        // A cached profile is marked matched, stored again and shown at once. Otherwise it is
        // fetched with images, shown and then cached, and a failed fetch is only logged.
        Profile profile = CentralProfilesCache.getInstance().getProfile(profileId);
        if (profile != null) {
            profile.setRelation(Profile.MASK_MATCHED);
            CentralProfilesCache.getInstance().addProfileToCache(getApplicationContext(), profile);
            setupToastView(profile);
        } else {
            new APIRequest(Request.Method.GET, "api/v1/profiles/" + profileId,
                    params, true).run(this, new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>() {
            }) {
                @Override
                public void onSuccess(BaseResponse<ProfileData> response) {
                    if (response.data.profile != null) {
                        setupToastView(response.data.profile);
                        CentralProfilesCache.getInstance().addProfileToCache(getApplicationContext(), response.data.profile);
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    Log.d("NETWORK DEBUG", "ERROR");

                }
            });
        }
    }

    @Override
    protected void setupToastView(final Profile profile) {
        ImageView profileImage = toastLayout.findViewById(R.id.toast_profile);
        TextView toastSubtitle = toastLayout.findViewById(R.id.toast_subtitle);
        // The image is set only when the profile has images, so otherwise the view keeps whatever
        // it showed before.
        if (profile.getImages() != null && !profile.getImages().isEmpty()) {
            NetworkImageWrapper.setRoundImage(getBaseContext(), profile.getImages().get(0).getUrl(), profileImage);
        }
        toastSubtitle.setText(String.format(getString(R.string.you_and_x_are_a_match), profile.getName()));

        toastLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping hides the toast, selects the chat tab and pushes the match's profile
                // above the conversations list.
                hideToast();
                mainTabs.getTabAt(CHAT_TAB_POSITION).select();
                ProfileFragment profileFragment = new ProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(".userProfileExtra", profile);
                profileFragment.setArguments(bundle);
                pushFragment(profileFragment);
            }
        });

        // The toast is shown only after its contents and click listener are in place.
        showToast();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LIFECYCLE DEBUG", "MAIN ON RESUME");
        // The location is sent only with permission and a non-null fix. Coordinates are narrowed
        // to float, and both success and failure of the PUT are ignored.
        if (Utils.hasLocationPermissions(MainMenuActivity.this)) {
            SingleShotLocationProvider.getInstance().requestSingleUpdate(getBaseContext(), new SingleShotLocationProvider.LocationCallback() {
                @Override
                public void onNewLocationAvailable(Location location) {
                    if (location != null) {
                        Map<String, Object> params = new HashMap<>();
                        Map<String, Float> locationParams = new HashMap<>();
                        locationParams.put("lat", (float) location.getLatitude());
                        locationParams.put("lon", (float) location.getLongitude());
                        params.put("location", locationParams);
                        APIRequest request = new APIRequest(Request.Method.PUT,
                                "api/v1/me/profile/location", params, true);
                        request.run(getApplicationContext(), new APIRequestListener() {
                            @Override
                            public void onSuccess(String response) {
                            }

                            @Override
                            public void onFailed(VolleyError error) {
                            }
                        });
                    }
                }

                @Override
                public void onLocationUnavailable() {

                }
            });
        }


        // If the profile or token is missing, the cached profile is loaded. Only when the profile
        // is still null does the login screen start, and NEW_TASK with CLEAR_TASK removes this
        // activity from the task.
        if (AppUserManager.getInstance().getProfile() == null || APIManager.getInstance().getToken() == null) {
            AppUserManager.getInstance().getCachedUserProfile(getBaseContext());
            if (AppUserManager.getInstance().getProfile() == null) {
                Intent intent = new Intent(getBaseContext(), LoginOptionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }

    }


}
