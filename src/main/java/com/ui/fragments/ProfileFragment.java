/*
 * Shows one user's profile full screen, with a picture gallery on top and an info panel below
 * whose height the user can drag, plus buttons chosen by whether the profile is the signed-in
 * user's own and by its relation bits. onCreateView caches the child views, then setupUi reads the
 * arguments, resolves the Profile from them, the central cache, the server or the signed-in user,
 * and calls setupProfile to fill the text and wire the buttons. With the transition flag, the
 * gallery scales in from the recorded ViewPosition, and on back animateTransitionOut scales it
 * back before popping the tab stack and possibly swiping the swipe-game card. Like and skip either
 * defer to that exit animation through shouldLike and shouldSkip or, on the discovery tab, record
 * the swipe and update the cached relation at once. When the transition flag is set,
 * onTabFragmentPresented must store presentReason before onCreateView runs, because setupUi and
 * setupProfile read it.
 */
package com.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.chat.ConversationHelper;
import com.zenmenia.network.ProfileData;
import com.obvara.BlockUserEvent;
import com.google.gson.reflect.TypeToken;
import com.grid.DiscoverManager;
import com.grid.DiscoveryFragment;
import com.melranix.R;
import com.syvitra.AppUserManager;
import com.syvitra.MatchesManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.ui.activities.MainMenuActivity;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;
import com.zentera.SwipeType;
import com.utils.Utils;
import com.utils.animation.AnimatorListenerWrapper;
import com.obrora.ViewPosition;
import com.obrora.scrollablegallery.ScrollableGalleryView;
import com.obrora.tabstacker.TabStacker;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment implements TabStacker.TabStackInterface {

    /**
     * Names longer than this are cut to this many characters plus "...", so an 18-character name
     * shows its first 17 characters and an ellipsis.
     */
    private static final int MAX_DISPLAY_NAME_LENGTH = 17;
    /**
     * Both durations are in milliseconds and go to setDuration on each of the five parallel
     * animators in the enter and exit transitions.
     */
    public static final long ANIMATE_IN_DURATION = 150;
    public static final long ANIMATE_OUT_DURATION = 150;

    private ScrollableGalleryView pictureGallery;
    View topMask;
    Button editProfileButton;
    Button messageButton;
    ImageButton likeButton;
    ImageButton skipButton;
    ImageView topRightButton;
    View bottomLayout;
    Guideline galleryGuideline;
    Guideline infoGuideline;
    TextView nameAgeView;
    TextView distanceView;
    TextView descriptionView;
    View fakeMenuOverlay;
    View fakeMenu;
    TextView reportView;
    TextView blockView;
    ConstraintLayout constraintLayout;

    /**
     * Root view from onCreateView; it starts INVISIBLE and becomes visible either at once in
     * setupUi or in animateTransitionIn, after the gallery has been moved to its starting
     * rectangle.
     */
    private View currentView;

    private Profile profile;
    String profileId;
    /**
     * Y of the ACTION_DOWN on the info panel, in the panel parent's coordinates (event Y plus the
     * panel's top), so later moves are compared against the same frame.
     */
    private float startY;
    /**
     * The info guideline's guideEnd captured when a drag starts, from the gallery's drag listener
     * or the panel's ACTION_DOWN; dragBottomLayout offsets both guidelines from it.
     */
    private int startBottomPosY;
    /**
     * Picture shown in the gallery, -1 until it is set from the ".pictureIndexExtra" argument or
     * from the first fully visible picture after a scroll stops.
     */
    private int index = -1;
    /**
     * Read from the ".scrollOffset" and ".scrollPosition" arguments; -1 when an argument is
     * absent.
     */
    int discoverScrollOffset = -1;
    int discoverScrollPosition = -1;
    /**
     * Grid position of the opened item, -1 when absent; animateTransitionOut uses it for a pop-in
     * animation after a like and then resets it to -1 so that animation runs once.
     */
    int discoveryIndex = -1;
    /**
     * Set by onTabFragmentPresented; compared with RESTORING_STACK so a restored stack shows the
     * profile at once instead of replaying the enter animation.
     */
    TabStacker.PresentReason presentReason;
    /**
     * Read from the ".isFromDiscoveryExtra" argument; when true, the gallery scales in and out of
     * initialViewPosition, and onBackPressed animates instead of returning false.
     */
    boolean animateTransition;
    /**
     * Also makes the background transparent, blanks the distance text and, when the exit animation
     * ends, hides the view before popping the stack.
     */
    boolean fromDiscovery; // coming from discovery
    /**
     * Screen rectangle the gallery animates from and back to; only read from the arguments when
     * animateTransition is true, and both transitions divide its width and height by the gallery's
     * size.
     */
    ViewPosition initialViewPosition;
    /**
     * shouldLike and shouldSkip hold a pending action that the exit animation's end listener
     * carries out on the swipe-game card; blockLikePass is set while the report or block popup is
     * open so like and skip clicks are ignored, and is cleared when that popup is cancelled or the
     * fragment is presented again.
     */
    public boolean shouldLike, blockLikePass = false, shouldSkip;
    /**
     * Set when a block event skips this profile, passed to swipeLeft once, and cleared right
     * after.
     */
    public boolean ignoreSkipTutorial;

    public View getCurrentView() {
        return currentView;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the container attaches the view; it stays hidden so no frame
        // is drawn before the transition places the gallery.
        final View v = inflater.inflate(R.layout.profile_fragment_layout, container, false);
        currentView = v;
        currentView.setVisibility(View.INVISIBLE);
        // inflate must run before setupUi, which uses the views it looks up.
        inflate(v);
        setupUi();
        return v;
    }

    /**
     * Looks up each child view once and keeps it in a field; the gallery and the info panel ids
     * come from the com.grid R class rather than this module's.
     */
    private void inflate(View v) {
        constraintLayout = (ConstraintLayout) v.findViewById(R.id.profile_layout);
        pictureGallery = (ScrollableGalleryView) v.findViewById(com.grid.R.id.picture_gallery);
        topMask = v.findViewById(R.id.top_mask);
        editProfileButton = (Button) v.findViewById(R.id.edit_profile_button);
        messageButton = (Button) v.findViewById(R.id.message_button);
        likeButton = (ImageButton) v.findViewById(R.id.like_button);
        skipButton = (ImageButton) v.findViewById(R.id.skip_button);
        topRightButton = (ImageView) v.findViewById(R.id.top_right_icon);
        bottomLayout = v.findViewById(com.grid.R.id.profile_info_layout);
        galleryGuideline = (Guideline) v.findViewById(R.id.profile_image_guideline);
        infoGuideline = (Guideline) v.findViewById(R.id.profile_info_guideline);
        nameAgeView = (TextView) v.findViewById(R.id.user_info);
        distanceView = (TextView) v.findViewById(R.id.user_distance);
        descriptionView = (TextView) v.findViewById(R.id.description);
        fakeMenuOverlay = v.findViewById(R.id.fake_menu_overlay);
        fakeMenu = v.findViewById(R.id.fake_options_menu);
        reportView = (TextView) v.findViewById(R.id.profile_report);
        blockView = (TextView) v.findViewById(R.id.profile_block);
    }

    private void setupUi() {

        if(getArguments() != null) {
            profileId = getArguments().getString(".userProfileIdExtra");
            profile = (Profile) getArguments().getSerializable(".userProfileExtra");
            animateTransition = getArguments().getBoolean(".isFromDiscoveryExtra", false);
            // The position is read only with the transition flag, so initialViewPosition stays
            // null otherwise.
            if (animateTransition) {
                initialViewPosition = (ViewPosition) getArguments().getSerializable(".viewPositionExtra");
            }
            fromDiscovery = getArguments().getBoolean(DiscoveryFragment.FROM_DISCOVERY, false);
            discoveryIndex = getArguments().getInt(DiscoveryFragment.DISCOVERY_POSITION, -1);
            discoverScrollOffset = getArguments().getInt(".scrollOffset", -1);
            discoverScrollPosition = getArguments().getInt(".scrollPosition", -1);
        }

        // Resolution order: the serialized profile from the arguments, then the cache by id, then
        // an asynchronous server fetch, then the signed-in user's own profile when no id was
        // passed. Example: an id that is not cached leaves profile null here, so setupProfile is
        // skipped now and runs later from the fetch's onSuccess.
        if (profile == null) {
            if (profileId != null) {
                if (CentralProfilesCache.getInstance().getCachedProfiles().containsKey(profileId)) {
                    profile = CentralProfilesCache.getInstance().getCachedProfiles().get(profileId);
                } else {
                    fetchProfileFromServer(profileId);
                }
            } else {
                profile = AppUserManager.getInstance().getProfile();
            }
        }

        if (profile != null) {
            setupProfile();
        }


        // A transparent background lets the discovery screen behind show through while the gallery
        // animates; other entries get an opaque white one.
        if(fromDiscovery) {
            currentView.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            currentView.setBackgroundColor(Color.WHITE);
        }

        // Without the transition, or when the stack is being restored, the fragment appears at
        // once with both guidelines at their minimum ends: the info panel at its minimum height
        // and the gallery bottom at its minimum offset.
        if (!animateTransition || presentReason.equals(TabStacker.PresentReason.RESTORING_STACK)) {
            ((MainMenuActivity) getActivity()).hideActionBar();
            currentView.setVisibility(View.VISIBLE);
            constraintLayout.setVisibility(View.VISIBLE);
            ConstraintSet constraintSet = new ConstraintSet();
            // Cloning copies the layout's current constraints, so applying the set changes only
            // the two guideline ends.
            constraintSet.clone(constraintLayout);
            constraintSet.setGuidelineEnd(R.id.profile_info_guideline, (int) getResources().getDimension(R.dimen.min_profile_info_layout_height));
            constraintSet.setGuidelineEnd(R.id.profile_image_guideline, (int) getResources().getDimension(R.dimen.min_profile_gallery_bottom_offset));
            constraintSet.applyTo(constraintLayout);
            topMask.setVisibility(View.VISIBLE);
        }

        // When a fling settles, stores the first fully visible picture and passes it to the
        // swipe-game fragment when one exists; the LinearLayoutManager returns
        // RecyclerView.NO_POSITION (-1) if no picture is fully visible.
        pictureGallery.getPicturesView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    index = ((LinearLayoutManager) pictureGallery.getPicturesView().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    if (((MainMenuActivity) getActivity()).getSwipegameFragment() != null)
                        ((MainMenuActivity) getActivity()).getSwipegameFragment().setPictureIndex(index);
                }
            }
        });

        // Vertical drags on the gallery resize the info panel the same way as drags on the panel;
        // onDraggingStarted snapshots the guideline so each onDragging call offsets from the
        // drag's start.
        pictureGallery.setDragListener(new ScrollableGalleryView.DragListener() {
            @Override
            public void onDragging(float startY, float y) {
                dragBottomLayout(startY, y);
            }

            @Override
            public void onDraggingStarted() {
                startBottomPosY = ((ConstraintLayout.LayoutParams) infoGuideline.getLayoutParams()).guideEnd;
            }

            @Override
            public void onDraggingStopped() {
                settleBottomLayout();
            }
        });

        // The panel handles its own touches so it can be dragged directly, with the same guideline
        // math as the gallery drag.
        bottomLayout.setOnTouchListener(new MyOnTouchListener());
    }

    /**
     * Returns at once without a profile; otherwise wires the buttons, restores the picture index,
     * sets up the gallery and fills the name, bio and distance.
     */
    public void setupProfile() {

        if (profile == null) return;

        setupButtons();

        // The argument wins over any index recorded by scrolling; without that key the current
        // index is kept.
        if(getArguments() != null)
            index = getArguments().getInt(".pictureIndexExtra", index);

        // The transition name includes the profile id, so each profile's gallery gets its own
        // name.
        ViewCompat.setTransitionName(pictureGallery, "ProfileTransition" + profile.getId());

        // The enter animation starts only after the gallery reports a loaded picture and a further
        // 250 ms delay, and never on a stack restore; animateTransitionIn divides by the gallery's
        // measured width and height.
        if (animateTransition && !presentReason.equals(TabStacker.PresentReason.RESTORING_STACK)) {
            pictureGallery.setOnPictureLoadedListener(new ScrollableGalleryView.OnPictureLoadedListener() {
                @Override
                public void onPictureLoaded() {
                    // The picture callback can arrive after the fragment is removed. In that case no
                    // animation is started. Without pictures it comes at once, inside onCreateView.
                    if(isAdded()) {
                        toggleFullscreen(pictureGallery, true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animateTransitionIn(false);
                            }
                        }, 250);
                    }
                }
            });
        }
        // Set up after the listener, which a gallery without pictures calls during setup.
        pictureGallery.setup(profile, index);

        descriptionView.setText(profile.getBio());
        setNameAgeView();

        // Distance is shown only for other users and is blanked when coming from discovery;
        // getQuantityString picks the plural form from the distance, then format inserts the
        // number, so 1 and 5 can use different wording.
        if(!profile.getId().equals(AppUserManager.getInstance().getProfile().getId()))
        {
            distanceView.setText(fromDiscovery ? "" :
                    String.format(getResources().getQuantityString(com.grid.R.plurals.x_miles, profile.getDistance()), profile.getDistance()));
        }
    }

    /**
     * Refreshes the gallery and text after the profile object changes; returns when the views have
     * not been created yet or there is no profile, and does not rewire buttons or set the
     * transition name.
     */
    public void updateProfileDetails() {
        if (profile == null || pictureGallery == null || descriptionView == null || distanceView == null)
            return;
        pictureGallery.setup(profile, index);
        descriptionView.setText(profile.getBio());
        setNameAgeView();
        if(!profile.getId().equals(AppUserManager.getInstance().getProfile().getId()))
        {
            distanceView.setText(fromDiscovery ? "" :
                    String.format(getResources().getQuantityString(com.grid.R.plurals.x_miles, profile.getDistance()), profile.getDistance()));
        }
    }

    private void setNameAgeView() {
        String name = profile.getName();
        if (name.length() > MAX_DISPLAY_NAME_LENGTH) {
            name = name.substring(0, MAX_DISPLAY_NAME_LENGTH) + "...";
        }

        // The name_age string takes the possibly shortened name first and the age second.
        nameAgeView.setText(String.format(getString(R.string.name_age), name, profile.getAge()));
    }

    /**
     * Wires every button's listener and then sets which buttons show, based on ownership and the
     * relation bits.
     */
    private void setupButtons() {
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                EditProfileFragment editProfileFragment = new EditProfileFragment();
                ((MainMenuActivity) getActivity()).pushFragment(editProfileFragment);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // For a match, switches to the chat tab, clears its stack and shows the chat
                // screen, then pushes a chat fragment with the existing conversation, or with the
                // profile when there is none.
                if (profile.isMatched()) {
                    ((MainMenuActivity) getActivity()).mainTabs.getTabAt(MainMenuActivity.CHAT_TAB_POSITION).select();
                    ((MainMenuActivity) getActivity()).tabStacker.clearTabStack();
                    ((MainMenuActivity) getActivity()).showChatFragment();

                    final ChatFragment chatFragment = new ChatFragment();
                    Bundle b = new Bundle();
                    if (ConversationHelper.getInstance().getConversationWithUserId(profile.getId()) != null)
                        b.putSerializable(".conversationExtra", ConversationHelper.getInstance().getConversationWithUserId(profile.getId()));
                    else
                        b.putSerializable(".userProfileExtra", profile);
                    chatFragment.setArguments(b);
                    ((MainMenuActivity) getActivity()).pushFragment(chatFragment);

                    ((MainMenuActivity) getActivity()).hideActionBar();
                } else {
                    // Before a match, only an info popup is shown, with the other user's name in
                    // its message.
                    Utils.showInfoPopup(getActivity(), getString(R.string.wait_for_match_title),
                            String.format(getString(R.string.wait_for_match_message), profile.getName()),
                            getString(R.string.ok), null);
                }
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Ignored while a report or block popup is open.
                if (blockLikePass)
                    return;
                like();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (blockLikePass)
                    return;
                skip();
            }
        });

        topRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The same icon opens settings on the user's own profile and the report/block menu
                // on anyone else's.
                if (isMyProfile()) {
                    SettingsFragment settingsFragment;
                    settingsFragment = new SettingsFragment();
                    ((MainMenuActivity) getActivity()).pushFragment(settingsFragment);
                } else {
                    showFakeMenu();
                }
            }
        });

        fakeMenuOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFakeMenu();
            }
        });

        // Labels carry the profile's name through the report_x and block_x format strings.
        reportView.setText(String.format(getString(R.string.report_x), profile.getName()));
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared only on cancel; after the popup ends any other way it stays
                // set until onTabFragmentPresented resets it.
                blockLikePass = true;
                Utils.showReportPopup(getActivity(), profile, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        blockLikePass = false;
                    }
                });
            }
        });

        blockView.setText(String.format(getString(R.string.block_x), profile.getName()));
        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blockLikePass = true;
                Utils.showBlockPopup(getActivity(), profile, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        blockLikePass = false;
                    }
                });
            }
        });

        // relation bit 2: skipped, bit 1: liked
        if (isMyProfile()) {
            // Own profile: only edit and settings.
            editProfileButton.setVisibility(View.VISIBLE);
            messageButton.setVisibility(View.INVISIBLE);
            likeButton.setVisibility(View.INVISIBLE);
            skipButton.setVisibility(View.INVISIBLE);
            topRightButton.setImageResource(R.drawable.settings);
        } else if ((profile.getRelation() & 2) != 0) {
            editProfileButton.setVisibility(View.INVISIBLE);
            messageButton.setVisibility(View.VISIBLE);
            likeButton.setVisibility(View.INVISIBLE);
            skipButton.setVisibility(View.INVISIBLE);
            topRightButton.setImageResource(R.drawable.dots_white);
            messageButton.setText(R.string.skiped);
            messageButton.setEnabled(false);
        } else if ((profile.getRelation() & 1) != 0) {
            editProfileButton.setVisibility(View.INVISIBLE);
            messageButton.setVisibility(View.VISIBLE);
            messageButton.setText(R.string.message);
            messageButton.setEnabled(true);
            likeButton.setVisibility(View.INVISIBLE);
            skipButton.setVisibility(View.INVISIBLE);
            topRightButton.setImageResource(R.drawable.dots_white);
        } else {
            editProfileButton.setVisibility(View.INVISIBLE);
            messageButton.setVisibility(View.INVISIBLE);
            likeButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.VISIBLE);
            topRightButton.setImageResource(R.drawable.dots_white);
        }
    }

    public ScrollableGalleryView getPictureGallery() {
        return pictureGallery;
    }

    /**
     * On the swipe-game tab this only sets shouldLike and goes back; the exit animation's end
     * listener then pops the stack and swipes the card right. On the discovery tab the swipe is
     * registered and sent, bit 1 is set in the cached relation, the cache is saved and the
     * fragment goes back. On any other tab nothing happens.
     */
    private void like() {
        if (getActivity() != null && ((MainMenuActivity) getActivity()).tabStacker.getCurrentTabName().equals(".swipegameTab")) {
            if (((MainMenuActivity) getActivity()).getSwipegameFragment() != null) {
                shouldLike = true;
                onBackPressed();
            }
        } else if (getActivity() != null && ((MainMenuActivity) getActivity()).tabStacker.getCurrentTabName().equals(".discoveryTab")) {
            shouldLike = true;
            DiscoverManager.getInstance().registerSwipe(SwipeType.RIGHT, profile.getId());
            DiscoverManager.getInstance().sendSwipes(getContext());
            // ORing keeps the skip bit: relation 0 becomes 1 and relation 2 becomes 3; the profile
            // is read from the cache by id.
            int oldR = CentralProfilesCache.getInstance().getProfile(profile.getId()).getRelation();
            CentralProfilesCache.getInstance().getProfile(profile.getId()).setRelation(oldR | 1);
            CentralProfilesCache.getInstance().saveCache(getContext());
            onBackPressed();
            // A like on a profile that has already liked the user is a match, so it is added to
            // the matches cache and the match overlay is shown.
            if (profile.likedMe()) {
                MatchesManager.getInstance().addProfileToCache(getContext(), profile.getId());
                ((MainMenuActivity) getActivity()).showMatchOverlay(profile);
            }
        }
    }

    /**
     * Mirrors like; on the discovery tab it sets bit 2, so relation 0 becomes 2 and relation 1
     * becomes 3, and shouldSkip is left unset.
     */
    private void skip() {
        if (getActivity() != null && ((MainMenuActivity) getActivity()).tabStacker.getCurrentTabName().equals(".swipegameTab")) {
            if (((MainMenuActivity) getActivity()).getSwipegameFragment() != null) {
                shouldSkip = true;
                onBackPressed();
            }
        } else if (getActivity() != null && ((MainMenuActivity) getActivity()).tabStacker.getCurrentTabName().equals(".discoveryTab")) {
            DiscoverManager.getInstance().registerSwipe(SwipeType.LEFT, profile.getId());
            DiscoverManager.getInstance().sendSwipes(getContext());
            int oldR = CentralProfilesCache.getInstance().getProfile(profile.getId()).getRelation();
            CentralProfilesCache.getInstance().getProfile(profile.getId()).setRelation(oldR | 2);
            CentralProfilesCache.getInstance().saveCache(getContext());
            onBackPressed();
        }
    }

    /**
     * Sends a GET for this id, asking through the "with" key for images and distance; the
     * TypeToken keeps the generic response type for Gson. On success with a profile, the field is
     * replaced and setupProfile fills the views; a response without a profile leaves them as they
     * are.
     */
    private void fetchProfileFromServer(String id) {
        Map<String, Object> data = new HashMap<>();
        data.put("with", new String[]{"images", "distance"});
        APIRequest request = new APIRequest(Request.Method.GET, "api/v1/profiles/" + id, data, true);
        request.run(getContext(), new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<ProfileData> response) {
                if (response.data.profile != null) {
                    profile = response.data.profile;
                    setupProfile();
                }
            }

            @Override
            public void onFailed(VolleyError error) {
            }
        });
    }

    private void settleBottomLayout() {
    }

    /**
     * Both guidelines move by startY minus y, the gallery guideline staying a fixed gap below the
     * info guideline. Clamping: an info end below the minimum height sets both guidelines to their
     * minimum values, and above the maximum sets both to their maximum values. Example: minimum
     * 200, startBottomPosY 200, dragging down 50 gives 150, which snaps both to the minimums.
     */
    private void dragBottomLayout(float startY, float y) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)galleryGuideline.getLayoutParams();
        ConstraintLayout.LayoutParams lp1 = (ConstraintLayout.LayoutParams)infoGuideline.getLayoutParams();
        // guideEnd is measured up from the parent's bottom, so dragging up (y below startY) raises
        // both guidelines. startBottomPosY is the info guideline's offset. Example:
        // startBottomPosY 300, startY 800, y 700 gives an info guideEnd of 400, and the gallery
        // guideline 400 minus (min info height minus min gallery offset).
        lp.guideEnd = (int)(startBottomPosY + startY - y -
                getResources().getDimension(R.dimen.min_profile_info_layout_height) +
                getResources().getDimension(R.dimen.min_profile_gallery_bottom_offset));
        lp1.guideEnd =  (int)(startBottomPosY +
                                startY - y);
        if (lp1.guideEnd < getResources().getDimension(R.dimen.min_profile_info_layout_height)) {
            lp1.guideEnd = (int)getResources().getDimension(R.dimen.min_profile_info_layout_height) ;
            lp.guideEnd = (int)getResources().getDimension(R.dimen.min_profile_gallery_bottom_offset);
        }
        if (lp1.guideEnd > getResources().getDimension(R.dimen.max_profile_info_layout_height))
        {
            lp1.guideEnd = (int)getResources().getDimension(R.dimen.max_profile_info_layout_height) ;
            lp.guideEnd = (int)getResources().getDimension(R.dimen.max_profile_gallery_bottom_offset);
        }
        // setLayoutParams requests a new layout; changing guideEnd on the params alone would not
        // move the guidelines on screen.
        galleryGuideline.setLayoutParams(lp);
        infoGuideline.setLayoutParams(lp1);
    }

    /**
     * Compares ids with the signed-in user's profile; false when there is no profile or no id.
     */
    private boolean isMyProfile() {
        if (profile != null && profile.getId() != null) {
            return profile.getId().equals(AppUserManager.getInstance().getProfile().getId());
        }
        return false;
    }

    /**
     * The overlay shows with the menu so a tap outside it closes both, and onBackPressed closes
     * them first.
     */
    private void showFakeMenu() {
        fakeMenu.setVisibility(View.VISIBLE);
        fakeMenuOverlay.setVisibility(View.VISIBLE);
    }

    private void hideFakeMenu() {
        fakeMenu.setVisibility(View.GONE);
        fakeMenuOverlay.setVisibility(View.GONE);
    }

    /**
     * With the pivot at the top-left corner, the scale and translation put the gallery's corner
     * and size on the recorded rectangle. Example: recorded width 180 and gallery width 720 give
     * scaleX 0.25, and translationX is the recorded x minus the gallery's x; all five animators
     * then run together back to scale 1 and translation 0.
     */
    private void animateTransitionIn(boolean instant) {
        if (getActivity() == null)
            return;

        pictureGallery.setPivotX(0);
        pictureGallery.setPivotY(0);
        float scaleX = (float)initialViewPosition.width/pictureGallery.getWidth();
        float scaleY = (float)initialViewPosition.height/pictureGallery.getHeight();

        // The info panel starts pushed down by its own height and slides up to its laid-out place.
        bottomLayout.setTranslationY(bottomLayout.getHeight());
        pictureGallery.setScaleX(scaleX);
        pictureGallery.setScaleY(scaleY);
        pictureGallery.setTranslationX(initialViewPosition.x - pictureGallery.getX());
        float startingY = initialViewPosition.y - pictureGallery.getY();
        pictureGallery.setTranslationY(startingY);

        // Made visible only after the starting transforms are set, so the first frame already
        // shows the gallery at the recorded rectangle.
        constraintLayout.setVisibility(View.VISIBLE);
        currentView.setVisibility(View.VISIBLE);

        ObjectAnimator bottomLayoutSlide = ObjectAnimator.ofFloat(bottomLayout, "translationY", new float[]{bottomLayout.getTranslationY(), 0});

        ObjectAnimator galleryMoveX = ObjectAnimator.ofFloat(pictureGallery, "translationX", new float[]{pictureGallery.getTranslationX(), 0});
        ObjectAnimator galleryMoveY = ObjectAnimator.ofFloat(pictureGallery, "translationY", new float[]{pictureGallery.getTranslationY(), 0});
        ObjectAnimator galleryScaleX = ObjectAnimator.ofFloat(pictureGallery, "scaleX", new float[]{scaleX, 1});
        ObjectAnimator galleryScaleY = ObjectAnimator.ofFloat(pictureGallery, "scaleY", new float[]{scaleY, 1});

        bottomLayoutSlide.setDuration(ANIMATE_IN_DURATION);

        galleryMoveX.setDuration(ANIMATE_IN_DURATION);
        galleryMoveY.setDuration(ANIMATE_IN_DURATION);
        galleryScaleX.setDuration(ANIMATE_IN_DURATION);
        galleryScaleY.setDuration(ANIMATE_IN_DURATION);

        AnimatorSet animatorTotal = new AnimatorSet();
        animatorTotal.playTogether(bottomLayoutSlide, galleryMoveX, galleryMoveY, galleryScaleX, galleryScaleY);
        // The top mask appears only after the animation ends; the null check covers a view that is
        // gone by then.
        animatorTotal.addListener(new AnimatorListenerWrapper() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(topMask != null)
                    topMask.setVisibility(View.VISIBLE);
            }
        });
        animatorTotal.start();
        ((MainMenuActivity) getActivity()).hideActionBar();
    }

    /**
     * Animates from the current translation and scale, which may include a drag, back to the
     * recorded rectangle while the info panel slides down by its height. At the end exactly one
     * outcome runs: from discovery, hide and pop; with a pending like, pop and swipe right; with a
     * pending skip, pop and swipe left; otherwise a new swipe-game fragment replaces the stack.
     * Any exception in these steps is caught and its stack trace printed.
     */
    private void animateTransitionOut() {
        toggleFullscreen(pictureGallery, false);
        float scaleX = (float)initialViewPosition.width/pictureGallery.getWidth();
        float scaleY = (float)initialViewPosition.height/pictureGallery.getHeight();

        ObjectAnimator bottomLayoutSlide = ObjectAnimator.ofFloat(bottomLayout, "translationY", new float[]{
                bottomLayout.getTranslationY(), bottomLayout.getTranslationY() + bottomLayout.getHeight()});
        ObjectAnimator galleryMoveX = ObjectAnimator.ofFloat(pictureGallery, "translationX", new float[]{
                pictureGallery.getTranslationX(),
                initialViewPosition.x - pictureGallery.getX()});
        ObjectAnimator galleryMoveY = ObjectAnimator.ofFloat(pictureGallery, "translationY", new float[]{
                pictureGallery.getTranslationY(),
                initialViewPosition.y - pictureGallery.getY()});
        ObjectAnimator galleryScaleX = ObjectAnimator.ofFloat(pictureGallery, "scaleX", new float[]{
                pictureGallery.getScaleX(),
                scaleX});
        ObjectAnimator galleryScaleY = ObjectAnimator.ofFloat(pictureGallery, "scaleY", new float[]{
                pictureGallery.getScaleY(),
                scaleY});
        // Pivots are set before the animators start, so scaling toward the recorded size keeps the
        // top-left corner on the translation target.
        pictureGallery.setPivotX(0);
        pictureGallery.setPivotY(0);

        bottomLayoutSlide.setDuration(ANIMATE_OUT_DURATION);
        galleryMoveX.setDuration(ANIMATE_OUT_DURATION);
        galleryMoveY.setDuration(ANIMATE_OUT_DURATION);
        galleryScaleX.setDuration(ANIMATE_OUT_DURATION);
        galleryScaleY.setDuration(ANIMATE_OUT_DURATION);

        AnimatorSet animatorTotal = new AnimatorSet();
        animatorTotal.playTogether(bottomLayoutSlide, galleryMoveX, galleryMoveY, galleryScaleX, galleryScaleY);
        animatorTotal.addListener(new AnimatorListenerWrapper() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(getActivity() != null) {
                    try
                    {
                        MainMenuActivity mainMenuActivity = ((MainMenuActivity)getActivity());
                        if (fromDiscovery) {
                            currentView.setVisibility(View.INVISIBLE);
                            constraintLayout.setVisibility(View.INVISIBLE);
                            ((MainMenuActivity) getActivity()).tabStacker.onBackPressed();
                        } else if (shouldLike) {
                            ((MainMenuActivity) getActivity()).tabStacker.onBackPressed();
                            ((MainMenuActivity) getActivity()).getSwipegameFragment().swipeView.swipeRight();
                            shouldLike = false;
                        } else if (shouldSkip) {
                            ((MainMenuActivity) getActivity()).tabStacker.onBackPressed();
                            ((MainMenuActivity) getActivity()).getSwipegameFragment().swipeView.swipeLeft(ignoreSkipTutorial);
                            ignoreSkipTutorial = false;
                            shouldSkip = false;
                        } else {
                            mainMenuActivity.setSwipegameFragment(new SwipegameFragment());
                            mainMenuActivity.tabStacker.clearTabStack();
                            mainMenuActivity.showSwipegameFragment();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        animatorTotal.start();
        // A discovery like starts the grid cell's pop-in while the exit animation runs; both
        // values are reset so a later exit does not repeat it.
        if (fromDiscovery && discoveryIndex >= 0) {
            if (shouldLike) {
                ((MainMenuActivity) getActivity()).getDiscoveryFragment().startPopinAnimationForPosition(discoveryIndex);
                discoveryIndex = -1;
                shouldLike = false;
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 300);

    }

    /**
     * Only replaces the field; the views change only when setupProfile or updateProfileDetails
     * runs.
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop. For this profile it
     * removes the profile from discovery, refreshes the grid if one exists and skips with the skip
     * tutorial suppressed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlocked(final BlockUserEvent event)
    {
        if (profile != null && event.profileId != null && profile.getId().equals(event.profileId))
        {
            ignoreSkipTutorial = true;
            DiscoverManager.getInstance().removeProfile(getContext(), profile.getId());
            if (((MainMenuActivity)getActivity()).getDiscoveryFragment() != null)
                ((MainMenuActivity)getActivity()).getDiscoveryFragment().refreshAdapterData();
            skip();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregistration in onStop, so block events arrive only while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true when handled: an open menu is closed first, otherwise the transition animates
     * out and its end listener pops the stack. Returning false leaves the back press to the
     * caller. Example: with the menu open and the transition flag set, the first back only closes
     * the menu.
     */
    @Override
    public boolean onBackPressed() {
        if (fakeMenuOverlay.getVisibility() == View.VISIBLE)
        {
            hideFakeMenu();
        }
        else if (animateTransition) {
            animateTransitionOut();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stores the reason that setupUi and setupProfile compare with RESTORING_STACK and clears
     * blockLikePass. Without the transition, fullscreen and the hidden action bar apply at once;
     * for the user's own profile the field is replaced with the profile AppUserManager holds now,
     * without refreshing the views.
     */
    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason presentReason) {
        Log.d("NAVIGATION DEBUG", "FRAGMENT PRESENT REASON: " + presentReason.name());
        this.presentReason = presentReason;
        blockLikePass = false;
        if (getActivity() != null) {
            if (!animateTransition) {
                ((MainMenuActivity)getActivity()).hideActionBar();
                toggleFullscreen(pictureGallery, true);
            }

            if (profile != null && profile.getId().equals(AppUserManager.getInstance().getProfile().getId()))
                    profile = AppUserManager.getInstance().getProfile();
        }
    }

    /**
     * Leaves fullscreen; a back dismissal without the transition shows the action bar again, and
     * clearing the stack with the transition runs the exit animation.
     */
    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason dismissReason) {
        toggleFullscreen(pictureGallery, false);
        Log.d("NAVIGATION DEBUG", "FRAGMENT DISMISS REASON: " + dismissReason.name());
        if (getActivity() != null && !animateTransition && dismissReason.equals(TabStacker.DismissReason.BACK)) {
            ((MainMenuActivity) getActivity()).showActionBar();
        } else if (getActivity() != null && dismissReason.equals(TabStacker.DismissReason.CLEARING_STACK) && animateTransition) {
            animateTransitionOut();
        }
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle bundle) {

    }

    @Override
    public View onSaveTabFragmentInstance(Bundle bundle) {
        return null;
    }

    /**
     * Feeds events to the panel's own handling, then tracks the vertical drag. Y is taken in the
     * parent's coordinates because the panel moves while dragged: top 1000 and touch 50 give 1050;
     * after the panel rises 100, top 900 with the finger still 50 inside gives 950, a delta of
     * 100.
     */
    private class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            bottomLayout.onTouchEvent(event);

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    startY = event.getY() + v.getTop();
                    startBottomPosY = ((ConstraintLayout.LayoutParams)infoGuideline.getLayoutParams()).guideEnd;
                    // The press is also passed to the gallery.
                    pictureGallery.onTouchEvent(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    float y = event.getY() + v.getTop();
                    dragBottomLayout(startY, y);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    settleBottomLayout();
                    break;
            }
            // Consuming every event keeps MOVE and UP coming to this listener for the rest of the
            // gesture.
            return true;
        }
    }
}
