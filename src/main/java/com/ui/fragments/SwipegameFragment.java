/*
 * Shows a stack of profile cards that the user swipes left to skip or right to like, with
 * SwipegameDataManager as the card source and batch sender of swipes. Each swipe sets a relation
 * bit in CentralProfilesCache, removes the cached profile, registers and sends the swipe, and
 * fetches more profiles when fewer than five remain. Fetch results arrive as
 * SwipegameProfilesFetchedEvent between onStart and onStop, and setupEmptyCards then picks between
 * the card stack, a no-one-around panel and an out-of-swipes panel with a countdown. A filter
 * panel slides down from the toolbar and is saved and applied when it closes. The activity's
 * add-profile-picture overlay runs a picked image through face detection, then label detection,
 * before uploading it.
 */
package com.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.MLKitHelper;
import com.analytics.AnalyticsWrapper;
import com.chat.FirebaseHookupsUser;
import com.zenmenia.SwipegameFilter;
import com.zenmenia.network.ImageData;
import com.obvara.PictureIndexEvent;
import com.obvara.SwipegameProfilesFetchedEvent;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melranix.R;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.syvitra.MatchesManager;
import com.syvitra.SwipegameDataManager;
import com.network.BaseResponse;
import com.network.DetectConnection;
import com.network.UploadPhotoManager;
import com.velnevo.SharedPreferencesHelper;
import com.ui.activities.MainMenuActivity;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;
import com.zentera.ProfileImage;
import com.zentera.SwipeType;
import com.utils.NetworkImageWrapper;
import com.utils.Utils;
import com.utils.animation.AnimationHelper;
import com.utils.animation.AnimatorListenerWrapper;
import com.obrora.ViewPosition;
import com.obrora.multislider.MultiSlider;
import com.obrora.swipeview.SwipeView;
import com.obrora.tabstacker.TabStacker;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SwipegameFragment extends PictureSelectFragment implements TabStacker.TabStackInterface{

    /**
     * Added to the manager's countdown end when the out-of-swipes timer is built and ticked, so
     * the countdown ends 3000 ms after that end time; an end 60,000 ms away gives a 63,000 ms
     * timer.
     */
    private static final long COUNTDOWN_BUFFER = 3000;
    /**
     * Used as both the length and the tick interval of sendSwipesTimer, so the timer finishes once
     * with no useful ticks.
     */
    private static final long SWIPE_TIMER_DURATION = 2000;
    /**
     * Values of the per-user swipe counter at which checkPopups shows the add-picture overlay
     * while the profile has no images; startPhotoUpload also uses them to pick the analytics
     * event.
     */
    public static final int FIRST_UPLOAD_ASK = 3;
    public static final int SECOND_UPLOAD_ASK = 15;

    ConstraintLayout root;

    //enter and exit animations
    public SwipeView swipeView;
    /**
     * Dimmed backdrop behind the filter panel; tapping it closes the panel through hideFilter.
     */
    View filterBackground;
    View filterLayout;
    /**
     * Measured after the first layout pass; a panel translated to exactly -filterHeight counts as
     * fully hidden in onOptionsItemSelected.
     */
    int filterHeight;

    //indicator animations
    View skipIndicator;
    View likeIndicator;

    //loading animations
    View searchLayout;
    /**
     * Spun at differing speeds by showSearching while a fetch is running.
     */
    ImageView loadingCircle1;
    ImageView loadingCircle2;
    ImageView loadingCircle3;
    ImageView loadingCircle4;

    //upload photo overlay
    Button uploadPhotoButton;
    /**
     * These views belong to the activity's addProfilePictureOverlay, not to this fragment's
     * layout, so they stay with the activity.
     */
    Button overlayLaterButton;
    View overlayProfileProgress;
    ImageView overlayProfileImage;
    TextView uploadOverlayTitle;

    //no one around overlay
    public View noOneAroundLayout;
    Button noOneAroundButton;

    //out of swipes overlay
    public View outOfSwipesLayout;
    Button outOfSwipesButton;
    TextView swipegameTimer;
    /**
     * Null until the out-of-swipes panel is first shown; any running instance is canceled before a
     * new one is built.
     */
    CountDownTimer swipegameCountdownTimer;

    //search for swipes filter
    TextView ageRangeView;
    MultiSlider ageRangeSlider;
    TextView distanceRangeView;
    MultiSlider distanceRangeSlider;

    /**
     * Restarted by fetchDataIfNeeded, so it sends the pending swipes 2000 ms after the latest
     * swipe that left five or more cards; onStop cancels it.
     */
    private CountDownTimer sendSwipesTimer = new CountDownTimer(SWIPE_TIMER_DURATION, SWIPE_TIMER_DURATION) {
        public void onTick(long l) {
        }

        public void onFinish() {
            SwipegameDataManager.getInstance().sendSwipes(getContext());
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // inflate must run before setupUi and setupToolbar, because both read the view fields it
        // assigns.
        View view = inflater.inflate(R.layout.swipegame_fragment_layout, container, false);
        inflate(view);
        setupUi();
        setupToolbar(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Assigns every view field; the overlay lookups cast the host to MainMenuActivity, so the
     * fragment throws a ClassCastException under any other activity.
     */
    private void inflate(View view){
        searchLayout = view.findViewById(R.id.searching_layout);
        loadingCircle1 = view.findViewById(R.id.loading_circle1);
        loadingCircle2 =  view.findViewById(R.id.loading_circle2);
        loadingCircle3 = view.findViewById(R.id.loading_circle3);
        loadingCircle4 =  view.findViewById(R.id.loading_circle4);
        swipeView =  view.findViewById(R.id.swipe_view);
        filterBackground = view.findViewById(R.id.filter_background);
        filterLayout= view.findViewById(R.id.filter);
        skipIndicator = view.findViewById(R.id.skip_indicator);
        likeIndicator = view.findViewById(R.id.like_indicator);
        root = view.findViewById(R.id.swipe_root_layout);

        // The upload overlay is looked up in the activity, so its buttons keep working whatever
        // this fragment's own view shows.
        uploadPhotoButton = ((MainMenuActivity)getActivity()).addProfilePictureOverlay.findViewById(R.id.upload_now);
        overlayLaterButton = ((MainMenuActivity)getActivity()).addProfilePictureOverlay.findViewById(R.id.later);
        overlayProfileImage = ((MainMenuActivity)getActivity()).addProfilePictureOverlay.findViewById(R.id.profile_picture);
        overlayProfileProgress = ((MainMenuActivity)getActivity()).addProfilePictureOverlay.findViewById(R.id.loading_overlay);
        uploadOverlayTitle = ((MainMenuActivity)getActivity()).addProfilePictureOverlay.findViewById(R.id.overlay_title);

        outOfSwipesButton = view.findViewById(R.id.out_of_swipes_button);
        outOfSwipesLayout= view.findViewById(R.id.out_of_swipes_layout);
        noOneAroundButton = view.findViewById(R.id.no_profiles_button);
        noOneAroundLayout=view.findViewById(R.id.no_one_around_layout);
        swipegameTimer = view.findViewById(R.id.timer_text);
    }


    /**
     * Wires all listeners on the card stack, panels and overlay once per created view, and sets
     * both panels to gone before setupSwipes picks the state to show.
     */
    private void setupUi(){
        //init layouts
        noOneAroundLayout.setVisibility(View.GONE);
        outOfSwipesLayout.setVisibility(View.GONE);

        //if there is a cache from the last time the app run, setup it
        swipeView.setDataSource(SwipegameDataManager.getInstance());
        setupSwipes();

        //setup indicators
        swipeView.setLikeIndicator(likeIndicator);
        swipeView.setSkipIndicator(skipIndicator);
        // Each indicator rests at one side: skip shows at -width and hides at +2*width, like shows
        // at +width and hides at -2*width, and both shrink to half size when hidden.
        swipeView.setIndicatorAnimator(new SwipeView.IndicatorAnimator() {
            @Override
            public void animateShowSkip(View skipIndicator) {
                if(skipIndicator!=null) {
                    ObjectAnimator translation = ObjectAnimator.ofFloat(skipIndicator, "translationX", skipIndicator.getTranslationX(), -swipeView.getIndicatorWidth());
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(skipIndicator, "scaleX", skipIndicator.getScaleX(), 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(skipIndicator, "scaleY", skipIndicator.getScaleY(), 1.0f);
                    translation.start();
                    scaleX.start();
                    scaleY.start();
                }
            }

            @Override
            public void animateHideSkip(View skipIndicator) {
                if(skipIndicator!=null) {
                    ObjectAnimator translation = ObjectAnimator.ofFloat(skipIndicator, "translationX", skipIndicator.getTranslationX(), swipeView.getIndicatorWidth() * 2);
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(skipIndicator, "scaleX", skipIndicator.getScaleX(), 0.5f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(skipIndicator, "scaleY", skipIndicator.getScaleY(), 0.5f);
                    translation.start();
                    scaleX.start();
                    scaleY.start();
                }
            }

            @Override
            public void animateShowLike(View likeIndicator) {
                if(likeIndicator!=null) {
                    ObjectAnimator translation = ObjectAnimator.ofFloat(likeIndicator, "translationX", likeIndicator.getTranslationX(), swipeView.getIndicatorWidth());
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(likeIndicator, "scaleX", likeIndicator.getScaleX(), 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(likeIndicator, "scaleY", likeIndicator.getScaleY(), 1.0f);
                    translation.start();
                    scaleX.start();
                    scaleY.start();
                }
            }

            @Override
            public void animateHideLike(View likeIndicator) {
                if(likeIndicator!=null) {
                    ObjectAnimator translation = ObjectAnimator.ofFloat(likeIndicator, "translationX", likeIndicator.getTranslationX(), -2*swipeView.getIndicatorWidth());
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(likeIndicator, "scaleX", likeIndicator.getScaleX(), 0.5f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(likeIndicator, "scaleY", likeIndicator.getScaleY(), 0.5f);
                    translation.start();
                    scaleX.start();
                    scaleY.start();
                }
            }

            @Override
            public void updateIndicatorsOnDrag(View likeIndicator, View skipIndicator, float translation) {
                //update the like indicator
                if(likeIndicator!=null) {
                    // The like indicator follows the drag offset by one width and is clamped to
                    // [-width, width]; with width 100 and a drag of 150 it sits at 50.
                    float newTranslation = translation-swipeView.getIndicatorWidth();
                    if(newTranslation > swipeView.getIndicatorWidth())
                        newTranslation = swipeView.getIndicatorWidth();
                    if(newTranslation < -swipeView.getIndicatorWidth())
                        newTranslation = -swipeView.getIndicatorWidth();
                    likeIndicator.setTranslationX(newTranslation);

                    float scaleIntervalLength = 2f*swipeView.getIndicatorWidth();
                    // Maps the clamped range to a scale of 0.5 to 1.0; with width 100 and position
                    // 50 the scale is 0.5 + 150/400 = 0.875.
                    float scale = (0.5f+(newTranslation+swipeView.getIndicatorWidth())/(2f*scaleIntervalLength));
                    likeIndicator.setScaleX(scale);
                    likeIndicator.setScaleY(scale);
                }

                //update the skip indicator
                if(SwipegameFragment.this.skipIndicator!=null) {
                    // Mirror of the like case: the skip indicator sits one width right of the drag
                    // and grows as the drag goes left; width 100 and a drag of -150 give position
                    // -50 and scale 0.875.
                    float newTranslation = translation+swipeView.getIndicatorWidth();
                    if(newTranslation < -swipeView.getIndicatorWidth())
                        newTranslation = -swipeView.getIndicatorWidth();
                    if(newTranslation > swipeView.getIndicatorWidth())
                        newTranslation = swipeView.getIndicatorWidth();
                    SwipegameFragment.this.skipIndicator.setTranslationX(newTranslation);

                    float scaleIntervalLength = 2f*swipeView.getIndicatorWidth();
                    float scale = (0.5f+(swipeView.getIndicatorWidth()-newTranslation)/(2f*scaleIntervalLength));
                    skipIndicator.setScaleX(scale);
                    skipIndicator.setScaleY(scale);
                }
            }
        });

        // Retries from the empty state by reading the cache again or starting a new fetch.
        noOneAroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupSwipes();
            }
        });

        // Sends the user to the chat tab and clears the tab stack when there are no swipes left.
        outOfSwipesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainMenuActivity)getActivity()).mainTabs.getTabAt(MainMenuActivity.CHAT_TAB_POSITION).select();
                ((MainMenuActivity)getActivity()).tabStacker.clearTabStack();
            }
        });

        // The top card is item 0 of the data set; nothing opens while the stack is empty.
        swipeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!swipeView.getDataSet().isEmpty()) {
                    ProfileFragment fragment = new ProfileFragment();
                    Bundle data = new Bundle();
                    data.putSerializable(".userProfileExtra", swipeView.getDataSet().get(0));
                    data.putInt(".pictureIndexExtra", swipeView.getPictureIndex());
                    // The picture index lets the profile screen open on the picture the card was
                    // showing.
                    data.putBoolean(".isFromDiscoveryExtra", true);

                    //pass start position for animation
                    int[] location = new int[2];
                    // The card's screen bounds are passed on so the profile screen can animate
                    // from where the card sits.
                    swipeView.getFirstCard().getLocationOnScreen(location);
                    data.putSerializable(".viewPositionExtra", new ViewPosition(location[0], location[1], swipeView.getFirstCard().getWidth(), swipeView.getFirstCard().getHeight()));

                    fragment.setArguments(data);
                    ((MainMenuActivity)getActivity()).pushFragment(fragment);
                }
            }
        });

        //setup swipe views
        swipeView.setSwipeListener(new SwipeView.OnSwipeListener() {
            // Swipes are undone while offline; the card is put back before the popup so the user
            // can try again once connected.
            @Override
            public void onSwipedLeft() {
                if(!DetectConnection.checkInternetConnection(getContext())){
                    swipeView.revertLastSwipe();
                    Utils.showNoInternetPopup(getActivity(), getString(R.string.ok), null);
                    return;
                }

                // The first left swipe per user id shows a confirm popup; the flag is cleared
                // before the popup shows, so it appears once even if the user cancels.
                if(SharedPreferencesHelper.getSavedBoolean(getContext(), ".swipedLeftConfirmed"+ AppUserManager.getInstance().getProfile().getId(), true) && swipeView.getLastSwipeType()!=null) {
                    SharedPreferencesHelper.saveBoolean(getContext(), ".swipedLeftConfirmed" + AppUserManager.getInstance().getProfile().getId(), false);
                    AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeLeft::Show", "TUTORIAL::FirstSwipeLeft::Show", null);

                    Utils.showTwoOptionPopup(getActivity() ,
                            String.format( getString(R.string.pass_x), swipeView.getLastSwiped().getName()),
                            String.format( getString(R.string.swipe_left_tutorial_message), swipeView.getLastSwiped().getName()),
                            getString(R.string.cancel),
                            getString(R.string.pass),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Cancel undoes the swipe and runs setupSwipes again so the
                                    // restored card is visible; Pass goes on with skip.
                                    swipeView.revertLastSwipe();
                                    setupSwipes();
                                    dialogInterface.dismiss();
                                    AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeLeft::Cancel", "TUTORIAL::FirstSwipeLeft::Cancel", null);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    skip();
                                    dialogInterface.dismiss();
                                    AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeLeft::Pass", "TUTORIAL::FirstSwipeLeft::Pass", null);
                                }
                            });
                }else {
                    skip();
                }
            }

            // Same flow as a left swipe with its own per-user flag and like in place of skip,
            // except that no last-swipe-type check is made.
            @Override
            public void onSwipedRight() {
                if(!DetectConnection.checkInternetConnection(getContext())){
                    swipeView.revertLastSwipe();
                    Utils.showNoInternetPopup(getActivity(), getString(R.string.ok), null);
                    return;
                }

                if(SharedPreferencesHelper.getSavedBoolean(getContext(), ".swipedRightConfirmed"+AppUserManager.getInstance().getProfile().getId(), true)) {
                    SharedPreferencesHelper.saveBoolean(getContext(), ".swipedRightConfirmed" + AppUserManager.getInstance().getProfile().getId(), false);
                    AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeRight::Show", "TUTORIAL::FirstSwipeRight::Show", null);

                    Utils.showTwoOptionPopup(getActivity() ,
                            String.format( getString(R.string.like_x), swipeView.getLastSwiped().getName()),
                            String.format( getString(R.string.swipe_right_tutorial_message), swipeView.getLastSwiped().getName()),
                            getString(R.string.cancel),
                            getString(R.string.like),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    swipeView.revertLastSwipe();
                                    setupSwipes();
                                    dialogInterface.dismiss();
                                    AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeRight::Cancel", "TUTORIAL::FirstSwipeRight::Cancel", null);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    like();
                                    dialogInterface.dismiss();
                                    AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeRight::Like", "TUTORIAL::FirstSwipeRight::Like", null);
                                }
                            });
                }else {
                    like();
                }
            }

            // Called when the last card has been swiped; setupEmptyCards picks the out-of-swipes
            // or no-one-around panel.
            @Override
            public void onEmpty() {
                setupEmptyCards();
                swipeView.setVisibility(View.GONE);
            }
        });

        //setup filter on swipe
        filterBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFilter();
            }
        });

        // The height is only known after layout, so it is read in a posted runnable; the panel is
        // then moved up by its full height to start hidden.
        filterLayout.post(new Runnable() {
            @Override
            public void run() {
                filterHeight = filterLayout.getHeight();
                filterLayout.setTranslationY(-filterHeight);
            }
        });

        //setup add photo overlay
        setupOverlay();
    }

    /**
     * Marks the profile as skipped by setting bit 2 on its relation, so a relation of 1 becomes 3,
     * and saves the cache before the cached swipe profile is deleted.
     */
    private void skip(){
        int currentToSave = CentralProfilesCache.getInstance().getProfile(swipeView.getLastSwiped().getId()).getRelation();
        CentralProfilesCache.getInstance().getProfile(swipeView.getLastSwiped().getId()).setRelation(currentToSave | 2);
        CentralProfilesCache.getInstance().saveCache(getContext());

        SwipegameDataManager.getInstance().deleteCachedProfile(getContext(), swipeView.getLastSwiped().getId(), true);
        checkPopups();
        // checkPopups runs before the swipe is registered and sent; fetchDataIfNeeded then tops up
        // the stack or restarts the send timer.
        SwipegameDataManager.getInstance().registerSwipe(SwipeType.LEFT, swipeView.getLastSwiped().getId());
        SwipegameDataManager.getInstance().sendSwipes(getContext());
        fetchDataIfNeeded();
    }

    /**
     * Marks the profile as liked by setting bit 1 on its relation; a relation of 0 becomes 1.
     */
    private void like(){
        int currentToSave = CentralProfilesCache.getInstance().getProfile(swipeView.getLastSwiped().getId()).getRelation();
        CentralProfilesCache.getInstance().getProfile(swipeView.getLastSwiped().getId()).setRelation(currentToSave | 1);
        CentralProfilesCache.getInstance().saveCache(getContext());

        SwipegameDataManager.getInstance().deleteCachedProfile(getContext(), swipeView.getLastSwiped().getId(), true);
        SwipegameDataManager.getInstance().registerSwipe(SwipeType.RIGHT, swipeView.getLastSwiped().getId());
        SwipegameDataManager.getInstance().sendSwipes(getContext());

        // When the other profile already liked the user, the match overlay is shown instead of
        // checkPopups, so a match does not advance the swipe counter.
        if(swipeView.getLastSwiped().likedMe()) {
            MatchesManager.getInstance().getMatchedProfilesIds().add(swipeView.getLastSwiped().getId());
            ((MainMenuActivity)getActivity()).showMatchOverlay(swipeView.getLastSwiped());
        }else {
            checkPopups();
        }
        fetchDataIfNeeded();
    }

    /**
     * The counter is kept per user id and read with a default of 1; the first call reads 1 and
     * saves 2, and the third reads 3 and can show the add-picture overlay.
     */
    private void checkPopups(){
        int currentSwipesCount = SharedPreferencesHelper.getSavedInt(getContext(), "..addProfileSwipeCountKey" + AppUserManager.getInstance().getProfile().getId(), 1);
        if(AppUserManager.getInstance().getProfile().getImages().isEmpty() && (currentSwipesCount==FIRST_UPLOAD_ASK || currentSwipesCount==SECOND_UPLOAD_ASK)){
            ((MainMenuActivity)getActivity()).showAddProfilePictureOverlay(currentSwipesCount);
        }
        // The rate popup shows once the counter reaches the swipe count set in GlobalDataManager.
        if(currentSwipesCount == GlobalDataManager.getInstance().getRatingSwipes()){
            Utils.showRateUsPopup(getActivity());
        }

        // Incremented after both checks, so each ask matches one exact count value.
        currentSwipesCount++;
        SharedPreferencesHelper.saveInt(getContext(), "..addProfileSwipeCountKey" + AppUserManager.getInstance().getProfile().getId(), currentSwipesCount);
    }

    /**
     * Shows cached profiles if any exist, else fetches new ones, except while the user is out of
     * swipes and the countdown has not ended.
     */
    private void setupSwipes(){
        ArrayList<Profile> cache = SwipegameDataManager.getInstance().getProfileList();
        //if no cache and there are no saved profiles, simply fetch new profiles
        if(cache==null || cache.isEmpty()) {
            //if it is out of swipes and it was the last request, wait for the timer to be finished
            if(SwipegameDataManager.getInstance().isOutOfSwipes() && SwipegameDataManager.getInstance().getCountdownEnd()>= System.currentTimeMillis()){
                // Waiting for the countdown: the out-of-swipes panel and its timer take over, and
                // the timer's onFinish fetches later.
                showSearching(false);
                setupEmptyCards();
            }else {
                SwipegameDataManager.getInstance().fetchSwipegameProfiles(getContext());
                showSearching(true);
            }
        }else{
            // With cached profiles the stack is shown and setupEmptyCards hides both empty panels.
            swipeView.setVisibility(View.VISIBLE);
            setupEmptyCards();
            showSearching(false);
        }
    }

    /**
     * Fetches when fewer than five cards remain; otherwise keeps the stack visible and restarts
     * the send timer so pending swipes go out after it.
     */
    private void fetchDataIfNeeded(){
        if(swipeView.getDataSet().size()<5) {
            SwipegameDataManager.getInstance().fetchSwipegameProfiles(getContext());
        }else {
            swipeView.setVisibility(View.VISIBLE);
            sendSwipesTimer.cancel();
            sendSwipesTimer.start();
        }
    }

    /**
     * The select-picture popup reports option 0 for gallery and 1 for camera; other values and
     * cancel leave the overlay as it is.
     */
    private void setupOverlay(){
        //setup upload photo button
        uploadPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectPicturePopup(true, false, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        getGalleryPhoto();
                                        break;
                                    case 1:
                                        getCameraPhoto();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
            }
        });
    }

    @Override
    public void onPictureReady(final Uri imageUri) {
        // A null uri is ignored, and an unreadable file only prints its stack trace, leaving the
        // overlay unchanged.
        if(imageUri!=null) {
            try {
                // A photo passes if face detection accepts it; on failure label detection gets a
                // second try, and only if both fail is the rejected popup shown.
                MLKitHelper.startFaceDetection(FirebaseVisionImage.fromFilePath(getContext(), imageUri), imageUri, new MLKitHelper.FirebaseVisionCheckListener() {
                    @Override
                    public void onCheckSuccess(FirebaseVisionImage image, Uri uri) {
                        startPhotoUpload(uri);
                    }

                    @Override
                    public void onCheckFailed(FirebaseVisionImage image, Uri uri, String message) {
                        MLKitHelper.startLabelDetection(image, uri, new MLKitHelper.FirebaseVisionCheckListener() {
                            @Override
                            public void onCheckSuccess(FirebaseVisionImage image, Uri uri) {
                                startPhotoUpload(uri);
                            }

                            @Override
                            public void onCheckFailed(FirebaseVisionImage image, Uri uri, String message) {
                                Utils.showInfoPopup(getActivity(), getString(R.string.photo_rejected_title), getString(R.string.photo_rejected_message), "Ok", null);
                            }
                        });
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The image is added to the local profile with its local uri before the upload starts. From
     * then on, checkPopups sees a non-empty image list and stops asking. A picture that can't be
     * read or an upload that fails takes it out again.
     */
    private void startPhotoUpload(Uri imageUri) {
        final ProfileImage image = new ProfileImage();
        image.setUrl(imageUri.toString());
        AppUserManager.getInstance().getProfile().getImages().add(image);

        // The overlay shows the local picture right away, before the upload starts.
        NetworkImageWrapper.setRoundImage(getContext(), imageUri.toString(), overlayProfileImage);

        try {
            Bitmap bitmap = Utils.decodeUri(getContext(), imageUri, 750);
            // onUploadStarted swaps the overlay buttons for a progress view; success or failure
            // later restores or closes it on the main thread.
            UploadPhotoManager.uploadPhoto(getContext(), bitmap, "api/v1/me/profile/images", null, new UploadPhotoManager.UploadProgressListener() {
                @Override
                public void onUploadStarted() {
                    overlayProfileProgress.setVisibility(View.VISIBLE);
                    uploadOverlayTitle.setText(R.string.uploading_picture);
                    uploadPhotoButton.setVisibility(View.GONE);
                    overlayLaterButton.setVisibility(View.GONE);
                }

                @Override
                public void onUploadSuccess(String response) {
                    // The server answer is parsed as BaseResponse<ImageData>, and its image URL is
                    // written to the users node under the profile id; the local ProfileImage keeps
                    // the local uri.
                    Type type = new TypeToken<BaseResponse<ImageData>>() {}.getType();
                    BaseResponse<ImageData> data = new Gson().fromJson(response, type);

                    DatabaseReference userDatabase = FirebaseDatabase.getInstance().getReference("users");
                    Profile profile = AppUserManager.getInstance().getProfile();
                    FirebaseHookupsUser user = new FirebaseHookupsUser(profile.getId(), profile.getName(), data.data.image.getUrl());
                    userDatabase.child(profile.getId()).setValue(user);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // checkPopups has already incremented the counter after the ask, so an
                            // ask at 3 leaves 4 and logs the 3-swipes event, and an ask at 15
                            // leaves 16 and logs the 15-swipes event.
                            int currentSwipesCount = SharedPreferencesHelper.getSavedInt(getContext(), "..addProfileSwipeCountKey" + AppUserManager.getInstance().getProfile().getId(), 0);
                            if(currentSwipesCount>=FIRST_UPLOAD_ASK && currentSwipesCount<SECOND_UPLOAD_ASK){
                                AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload3Swipes::Upload", "TUTORIAL::PictureUpload3Swipes::Upload" , null);
                            }else {
                                AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload15Swipes::Upload", "TUTORIAL::PictureUpload15Swipes::Upload" , null);
                            }
                            overlayProfileProgress.setVisibility(View.GONE);
                            // The overlay is closed 1500 ms later, so the uploaded picture stays
                            // visible for a moment without the progress view.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    ((MainMenuActivity) getActivity()).hideAddProfilePictureOverlay();
                                }
                            }, 1500);
                        }
                    });
                }

                @Override
                public void onUploadFailed(String message) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Restores the title and buttons so the user can retry or dismiss the
                            // overlay, and takes out the image that was not uploaded.
                            AppUserManager.getInstance().getProfile().getImages().remove(image);
                            uploadOverlayTitle.setText(R.string.add_picture_title);
                            overlayProfileProgress.setVisibility(View.GONE);
                            uploadPhotoButton.setVisibility(View.VISIBLE);
                            overlayLaterButton.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onProgress(int progress) {

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // Decoding failed before any upload callback ran, so only the image added above is
            // taken out; the overlay buttons were never hidden.
            AppUserManager.getInstance().getProfile().getImages().remove(image);
        }
    }

    /**
     * Returns without changes when the activity has no toolbar; the toolbar's own title is cleared
     * and the app title is set through setTitle.
     */
    public void setupToolbar(View view){

        Toolbar toolbar = ((MainMenuActivity)getActivity()).getToolbar();
        if(toolbar==null)
            return;
        toolbar.setTitle("");
        toolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
        toolbar.setVisibility(View.VISIBLE);
        setTitle(getString(R.string.app_title));
        ((MainMenuActivity)getActivity()).showActionBar();

    }


    /**
     * Both sliders run from 0 to 1000 in steps of 1 and are mapped through Utils to ages 18 to 65
     * and distances 1 to 100; a default filter is created first if none exists.
     */
    public void setupFilter(){
        ageRangeView = filterLayout.findViewById(R.id.age_interval);
        ageRangeSlider = filterLayout.findViewById(R.id.age_seekbar);

        distanceRangeView = filterLayout.findViewById(R.id.distance_interval);
        distanceRangeSlider =  filterLayout.findViewById(R.id.distance_seekbar);

        ageRangeSlider.setMin(0);
        ageRangeSlider.setMax(1000);
        ageRangeSlider.setStep(1);
        if(GlobalDataManager.getInstance().getSwipegameFilter()==null)
            GlobalDataManager.getInstance().setSwipegameFilter(new SwipegameFilter());
        // The age slider has two thumbs, 0 for the minimum and 1 for the maximum; the distance
        // slider uses only thumb 0 for the maximum distance.
        ageRangeSlider.getThumb(1).setValue(Utils.getValueFromScaled(18, 65, GlobalDataManager.getInstance().getSwipegameFilter().maxAge));
        ageRangeSlider.getThumb(0).setValue(Utils.getValueFromScaled(18, 65, GlobalDataManager.getInstance().getSwipegameFilter().minAge));

        distanceRangeSlider.setMin(0);
        distanceRangeSlider.setMax(1000);
        distanceRangeSlider.setStep(1);
        distanceRangeSlider.getThumb(0).setValue(Utils.getValueFromScaled(1, 100, GlobalDataManager.getInstance().getSwipegameFilter().maxDistance));

        int minAge = GlobalDataManager.getInstance().getSwipegameFilter().minAge;
        int maxAge = GlobalDataManager.getInstance().getSwipegameFilter().maxAge;
        // 65 is the top of the age range and is shown as "65+".
        String maxAgeString = maxAge==65?""+maxAge+"+" : ""+maxAge;
        ageRangeView.setText( String.format(getString(R.string.between_x_x), minAge, maxAgeString));

        int distance = GlobalDataManager.getInstance().getSwipegameFilter().maxDistance;
        // The plural form is chosen by the distance; the lower bound shown is always 1.
        distanceRangeView.setText(String.format(getResources().getQuantityString(R.plurals.from_x_x, distance), 1, distance));

        // Slider listeners only refresh the labels; the values are stored in the filter when
        // hideFilter runs.
        ageRangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                int minAge = Utils.getScaledValue(18, 65, ageRangeSlider.getThumb(0).getValue());
                int maxAge = Utils.getScaledValue(18, 65, ageRangeSlider.getThumb(1).getValue());
                String maxAgeString = maxAge==65?""+maxAge+"+" : ""+maxAge;
                ageRangeView.setText( String.format(getString(R.string.between_x_x), minAge, maxAgeString));
            }
        });

        distanceRangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {

                int distance = Utils.getScaledValue(1, 100, distanceRangeSlider.getThumb(0).getValue());
                distanceRangeView.setText( String.format(getResources().getQuantityString(R.plurals.from_x_x, distance), 1, distance));
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Menu choice follows the panel: the open panel gets a check action, the closed one a
        // filter action; both show and hide invalidate the menu after their animation.
        if(filterLayout.getVisibility() == View.VISIBLE)
            inflater.inflate(R.menu.swipegame_filter_menu, menu);
        else
            inflater.inflate(R.menu.swipegame_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.action_filter:
                // Acts only when the panel is fully hidden or fully open, so taps during the 200
                // ms animation do nothing.
                if(filterLayout.getTranslationY()==-filterHeight)
                    showFilter();
                return true;
            case R.id.action_filter_check:
                if(filterLayout.getTranslationY()==0)
                    hideFilter();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The panel is made visible and filled from the saved filter before it slides down from
     * -filterHeight to 0.
     */
    private void showFilter(){
        filterBackground.setVisibility(View.VISIBLE);
        filterLayout.setVisibility(View.VISIBLE);
        setupFilter();

        ObjectAnimator animator = ObjectAnimator.ofFloat(filterLayout, "translationY",-filterHeight, 0);
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerWrapper(){
            @Override
            public void onAnimationEnd(Animator animation) {
                getActivity().invalidateOptionsMenu();
            }
        });
        animator.start();
    }

    /**
     * Reads the sliders that setupFilter assigns, so it expects showFilter to have run; the panel
     * slides up from wherever it is and is hidden when the animation ends.
     */
    private void hideFilter(){
        ObjectAnimator animator = ObjectAnimator.ofFloat(filterLayout, "translationY",filterLayout.getTranslationY(), -filterHeight);
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerWrapper(){
            @Override
            public void onAnimationEnd(Animator animation) {
                filterBackground.setVisibility(View.INVISIBLE);
                filterLayout.setVisibility(View.INVISIBLE);
                getActivity().invalidateOptionsMenu();
            }
        });
        animator.start();

        int minAge = Utils.getScaledValue(18, 65, ageRangeSlider.getThumb(0).getValue());
        int maxAge = Utils.getScaledValue(18, 65, ageRangeSlider.getThumb(1).getValue());

        GlobalDataManager.getInstance().getSwipegameFilter().minAge = minAge;
        GlobalDataManager.getInstance().getSwipegameFilter().maxAge = maxAge;

        int maxDistance = Utils.getScaledValue(1, 100,  distanceRangeSlider.getThumb(0).getValue() );
        GlobalDataManager.getInstance().getSwipegameFilter().maxDistance = maxDistance;

        // The filter is saved and handed to the manager before the card views are reset, so the
        // stack reflects the filtered list.
        GlobalDataManager.getInstance().saveSwipegameFilter();

        SwipegameDataManager.getInstance().applyFilter(getContext());

        swipeView.resetViews(true);

        //search for new profiles
        if( (SwipegameDataManager.getInstance().isOutOfSwipes() && SwipegameDataManager.getInstance().getProfileList().isEmpty() ) || GlobalDataManager.getInstance().getSwipegameFilter().equals(SwipegameDataManager.getInstance().getLastUsedFilter()))
            return;
        showSearching(true);
        SwipegameDataManager.getInstance().fetchSwipegameProfiles(getContext());
    }


    /**
     * Scrolls the top card's gallery to the given picture.
     */
    public void setPictureIndex(int index){
        swipeView.getFirstCard().getPicturesGallery().getPicturesView().scrollToPosition(index);
    }

    /**
     * Showing starts four endless spins at 1600, 1300, 1000 and 700 ms; hiding only changes the
     * layout's visibility.
     */
    public void showSearching(boolean show){
        searchLayout.setVisibility(show?View.VISIBLE:View.GONE);
        if(show) {
            AnimationHelper.startRotateAnimation(loadingCircle1, 1600, -1);
            AnimationHelper.startRotateAnimation(loadingCircle2, 1300, -1);
            AnimationHelper.startRotateAnimation(loadingCircle3, 1000, -1);
            AnimationHelper.startRotateAnimation(loadingCircle4, 700, -1);
        }
    }

    /**
     * With no cards, shows the out-of-swipes panel and its countdown if the manager reports out of
     * swipes, else the no-one-around panel; with cards, shows the stack and hides both panels.
     */
    private void setupEmptyCards(){
        //if there are no profiles to be displayed
        if(swipeView.getDataSet()==null || swipeView.getDataSet().isEmpty()) {
            swipeView.setVisibility(View.GONE);
            //if the user is out of swipes
            if(SwipegameDataManager.getInstance().isOutOfSwipes()) {
                noOneAroundLayout.setVisibility(View.GONE);
                outOfSwipesLayout.setVisibility(View.VISIBLE);
                if(swipegameCountdownTimer !=null) {
                    swipegameCountdownTimer.cancel();
                }

                // If the countdown end plus the buffer has already passed, no timer is started and
                // the panel keeps its current text.
                long countdownEnd = SwipegameDataManager.getInstance().getCountdownEnd()-System.currentTimeMillis()+COUNTDOWN_BUFFER;
                if(countdownEnd>0) {
                    swipegameCountdownTimer = new CountDownTimer(countdownEnd, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The remaining time is read from the manager's countdown end on each
                            // tick, not from millisUntilFinished; 3,725,000 ms left gives 3725
                            // seconds for the timer text.
                            long millisLeft = SwipegameDataManager.getInstance().getCountdownEnd() - System.currentTimeMillis() + COUNTDOWN_BUFFER;
                            long secondsLeft = millisLeft / 1000;
                            if (swipegameTimer != null)
                                swipegameTimer.setText(Utils.getTimerString(secondsLeft));
                        }

                        @Override
                        public void onFinish() {
                            // When the countdown ends the search animation shows and new profiles
                            // are fetched.
                            if (swipegameTimer != null)
                                swipegameTimer.setText("00:00:00");
                            showSearching(true);
                            SwipegameDataManager.getInstance().fetchSwipegameProfiles(getContext());
                        }
                    };
                    swipegameCountdownTimer.start();
                }
            }else {
                //if there is noone around
                noOneAroundLayout.setVisibility(View.VISIBLE);
                outOfSwipesLayout.setVisibility(View.GONE);
            }
        }else {
            swipeView.setVisibility(View.VISIBLE);
            noOneAroundLayout.setVisibility(View.GONE);
            outOfSwipesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // A sticky event is removed once read, so the same picture index is applied only on the
        // first resume after it was posted.
        PictureIndexEvent event = EventBus.getDefault().getStickyEvent(PictureIndexEvent.class);
        if(event!=null) {
            EventBus.getDefault().removeStickyEvent(event);
            swipeView.getFirstCard().getPicturesGallery().getPicturesView().scrollToPosition(event.index);
        }
    }

    /**
     * Delivered on the main thread; when all three cards are visible only the indicators are
     * hidden so the top card stays in place, otherwise the views are reset.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeProfilesFetched(SwipegameProfilesFetchedEvent event){
        if(swipeView.getVisibility() == View.VISIBLE && swipeView.getFirstCard().getVisibility()==View.VISIBLE  && swipeView.getSecondCard().getVisibility()==View.VISIBLE && swipeView.getThirdCard().getVisibility()==View.VISIBLE)
            swipeView.hideIndicators();
        else {
            swipeView.resetViews(true);
        }
        showSearching(false);
        // setupEmptyCards then chooses the stack or an empty panel from the updated data set.
        setupEmptyCards();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registering before setupSwipes lets the fetch result event started there reach
        // onSwipeProfilesFetched.
        EventBus.getDefault().register(this);
        // The picture index is read before resetViews and restored after it, so the top card keeps
        // its picture.
        int pictureIndex = swipeView.getPictureIndex();
        swipeView.resetViews(true);
        setPictureIndex(pictureIndex);
        setupSwipes();
    }

    @Override
    public void onStop(){
        // Unregisters from the event bus, stops both timers and sends any pending swipes right
        // away.
        super.onStop();
        swipeView.hideIndicators();

        EventBus.getDefault().unregister(this);
        sendSwipesTimer.cancel();
        if(swipegameCountdownTimer !=null) {
            swipegameCountdownTimer.cancel();
        }
        SwipegameDataManager.getInstance().sendSwipes(getContext());
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press to close the filter; otherwise the countdown is
        // stopped and false lets the back press go on.
        if(filterLayout.getVisibility() == View.VISIBLE) {
            hideFilter();
            return true;
        }
        if(swipegameCountdownTimer !=null) {
            swipegameCountdownTimer.cancel();
        }
        return false;
    }

    @Override
    public void onPictureCanceled() {

    }

    @Override
    public void onPermissionsDenied() {

    }

    //------------------------------------------------
    //
    //  TabStackInterface
    //
    //------------------------------------------------

    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason reason) {
        // Shows the action bar and the view again when this tab fragment comes back to the front.
        if(getActivity()!=null) {
            ((MainMenuActivity) getActivity()).showActionBar();
            if(getView()!=null)
                getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason) {
        // The view is hidden on every dismiss except when another fragment is pushed on top of it.
        if(getView()!=null && !reason.equals(TabStacker.DismissReason.OVERLAPPED))
            getView().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle instanceState) {

    }

    @Override
    public View onSaveTabFragmentInstance(Bundle outState) {
        // No view is kept for restoring, so onRestoreTabFragmentInstance has nothing to do.
        return null;
    }
}
