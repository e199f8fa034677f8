/*
 * Shows the profiles held by DiscoverManager in a two-column staggered grid: a full-width header
 * at position 0, one card per profile, then a loading row and a footer. Scrolling to within ten
 * rows of the end starts another fetch. EventBus events for fetch start, success and failure
 * arrive on the main thread while the fragment is started; they set loadingProfiles and rebind the
 * loading and footer rows. When no swipes are left and the countdown end lies in the future, a
 * CountDownTimer rebinds the footer every second to show the time left. A single tap on a card
 * hands its position and screen bounds to the DiscoverInterface, and a double tap records a right
 * swipe and plays the like animation.
 */
package com.grid;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;
import com.zentera.SwipeType;
import com.obrora.StateSavingRecyclerView;
import com.obrora.ViewPosition;
import com.obrora.tabstacker.TabStacker;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The tab stack calls the TabStackInterface methods below when this fragment is shown or hidden;
 * the save and restore hooks do nothing here.
 */
public class DiscoveryFragment extends Fragment implements TabStacker.TabStackInterface {

    public static String FROM_DISCOVERY = ".fromDiscovery";
    public static String DISCOVERY_POSITION = ".discoveryPosition";
    /**
     * Key suffixes for scroll state; inside this class the scroll position and offset arrive only
     * through setInitialPosition and setInitialOffset.
     */
    public static final String SCROLL_POSITION = ".scrollPosition";
    public static final String SCROLL_OFFSET = ".scrollOffset";


    /**
     * At most one countdown runs at a time: startTimerIfNeeded cancels the old timer before making
     * a new one, and onStop cancels it.
     */
    private CountDownTimer timer;
    StateSavingRecyclerView recyclerView;
    /**
     * Keeps the scroll listener from starting a second fetch while one runs, and decides whether
     * the loading row shows. The listener and the fetch-start event set it; success, failure and
     * onStart clear it.
     */
    boolean loadingProfiles = false;

    private DiscoveryAdapter adapter;

    private DiscoverInterface discoverInterface;
    private int toolbarLogoResId;
    private DiscoveryFooterStyle style;

    /**
     * Set once a tap has handed a profile to the interface. While it is set, taps and double taps
     * on cards are ignored, until onTabFragmentPresented clears it.
     */
    boolean isOpeningProfile = false;

    /**
     * Scroll target that setupUi applies once, when the view is built; only values above 0 are
     * used, so they must be set before onCreateView.
     */
    private int initialPosition;
    private int initialOffset;


    public DiscoveryFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.discovery_fragment_layout, container, false);
        findViews(view);
        setupUi();
        return view;

    }

    private void findViews(View layout) {
        recyclerView = (StateSavingRecyclerView) layout.findViewById(R.id.recycler_view);
    }

    /**
     * The adapter is created only when missing, so it and its data outlive a destroyed and rebuilt
     * view. Stable ids let RecyclerView match rows across the frequent notifyDataSetChanged calls.
     */
    private void setupUi() {
        if (adapter == null) {
            adapter = new DiscoveryAdapter();
            adapter.setHasStableIds(true);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Profiles already fetched are shown at once. Otherwise the adapter keeps its empty list
        // or whatever data it held before.
        if (DiscoverManager.getInstance().getProfiles() != null && !DiscoverManager.getInstance().getProfiles().isEmpty()) {
            adapter.setData(DiscoverManager.getInstance().getProfiles());
        }

        // Position 0 is the header, so a target of 0 needs no scroll.
        if(initialPosition>0) {
            StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            manager.scrollToPositionWithOffset(initialPosition,initialOffset);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int[] positions = new int[2];
                // findLastVisibleItemPositions fills one entry per column, and only the first
                // column is checked. Adapter positions include the header, but the threshold uses
                // the profile count. Example: with 30 profiles, a fetch starts once the first
                // column's last visible row is at position 20 or more.
                if (!loadingProfiles && ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPositions(positions)[0] >= DiscoverManager.getInstance().getProfiles().size() - 10) {
                    loadingProfiles = true;
                    DiscoverManager.getInstance().fetchProfiles(getContext(), false);
                }
            }
        });

    }

    /**
     * The checks allow a call before the view exists or after it is torn down.
     */
    public void scrollToTop() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * position is shifted by one to skip the header row. For n profiles the item count is n+3, so
     * positions n+1 and above return at once and position+1 never reaches the footer. The null
     * check covers a row whose layout has no like overlay.
     */
    public void startPopinAnimationForPosition(int position) {
        if (position >= adapter.getItemCount() - 2) {
            return;
        }

        View itemView = recyclerView.getLayoutManager().findViewByPosition(position + 1);
        View target = itemView.findViewById(R.id.like_overlay);

        if (target != null) {
            startPopinAnimation(target);
        }
    }

    /**
     * The scale grows from 0 to 1 over 250 ms with an overshoot; the set's interpolator applies to
     * both axes. The fade is started at the same moment with a 250 ms delay, so it runs from 250
     * to 1250 ms. The view ends fully transparent but still VISIBLE.
     */
    public static void startPopinAnimation(View v) {
        v.setScaleX(0);
        v.setScaleY(0);
        v.setVisibility(View.VISIBLE);

        ObjectAnimator growX = ObjectAnimator.ofFloat(v, View.SCALE_X, 0, 1);
        ObjectAnimator growY = ObjectAnimator.ofFloat(v, View.SCALE_Y, 0, 1);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(growX, growY);
        set.setInterpolator(new OvershootInterpolator());
        growX.setDuration(250);
        growY.setDuration(250);

        set.start();

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(v, View.ALPHA, 1, 0);
        fadeOut.setStartDelay(250);
        fadeOut.setDuration(1000);
        fadeOut.start();
    }

    /**
     * The last adapter row is the footer, so this rebinds only the footer.
     */
    private void refreshBottomView() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemChanged(recyclerView.getAdapter().getItemCount() - 1);
        }

    }

    /**
     * Runs only when no swipes are left and the countdown end is still ahead. The timer runs for
     * the time remaining and rebinds the footer each second. The last rebind in onFinish lets the
     * footer bind see the countdown has passed and show the load-more button. The old timer is
     * cancelled first, because onStart and both fetch events call this and would otherwise stack
     * timers.
     */
    private void startTimerIfNeeded() {
        Log.d("TIMER DEBUG", "LEFT = " + DiscoverManager.getInstance().getLeft() + " COUNTDOWN END = " + DiscoverManager.getInstance().getCountdownEnd() + " CURRENT TIME = " + System.currentTimeMillis());
        if (DiscoverManager.getInstance().getLeft() == 0 && DiscoverManager.getInstance().getCountdownEnd() > System.currentTimeMillis()) {
            if (timer != null) {
                timer.cancel();
            }

            timer = new CountDownTimer(DiscoverManager.getInstance().getCountdownEnd() - System.currentTimeMillis(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    refreshBottomView();
                }

                @Override
                public void onFinish() {
                    refreshBottomView();
                }
            };
            timer.start();
        }
    }


    /**
     * itemCount-2 is the loading row. Rebinding it after loadingProfiles is cleared collapses it
     * and stops its spinners. Fetching may have used up the swipes left, so the timer check runs
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeProfilesFetched(DiscoverProfilesFetchedEvent event) {
        loadingProfiles = false;
        if (adapter == null) {
            adapter = new DiscoveryAdapter();
        }
        adapter.setData(DiscoverManager.getInstance().getProfiles());
        adapter.notifyItemChanged(adapter.getItemCount() - 2);
        startTimerIfNeeded();
    }

    /**
     * With no new data, only the loading row and the footer are rebound, so the spinner hides and
     * the footer reflects the current swipes left and countdown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeProfilesFetchedFail(DiscoverProfilesFetchFailed error) {
        loadingProfiles = false;
        if (adapter != null) {
            adapter.notifyItemChanged(adapter.getItemCount() - 2);
        }
        refreshBottomView();
        startTimerIfNeeded();
    }

    /**
     * Handler() with no argument uses the calling thread's looper, here the main one. After 50 ms
     * the footer and loading rows are rebound, so the loading row appears with its circles
     * spinning.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeProfilesFetchStarting(DiscoveryFetchStarted status) {
        loadingProfiles = true;
        if (adapter != null && adapter.getDataSet() != null) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    adapter.notifyItemChanged(adapter.getItemCount() - 2);
                }
            }, 50);
        }
    }

    /**
     * Pushes the manager's current list into an adapter that already exists; before setupUi this
     * does nothing.
     */
    public void refreshAdapterData() {
        if (adapter != null) {
            adapter.setData(DiscoverManager.getInstance().getProfiles());
        }
    }

    /**
     * Events that arrive while stopped are missed, so the loading flag is reset and both bottom
     * rows are rebound from the manager's current state before registering again. The timer
     * restarts with the time remaining, computed from the stored countdown end.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadingProfiles = false;
        if (adapter != null) {
            adapter.notifyItemChanged(adapter.getItemCount() - 2);
        }
        refreshBottomView();
        startTimerIfNeeded();
        EventBus.getDefault().register(this);
    }

    /**
     * Cancelling the timer and unregistering stop all rebinds while the fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (timer != null) {
            timer.cancel();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Coming back to the top of the stack ends the profile-opening state, so cards respond to taps
     * again.
     */
    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason reason) {
        isOpeningProfile = false;
        if (discoverInterface != null) {
            discoverInterface.onFragmentPresented(reason);
        }
        if (adapter != null) {
            // Rebinding resets the touch and gesture listeners of all visible cards
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason) {
        if (discoverInterface != null) {
            discoverInterface.onFragmentDismissed(reason);
        }
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle instanceData) {

    }

    @Override
    public View onSaveTabFragmentInstance(Bundle instanceData) {
        return null;
    }

    public void setDiscoverInterface(DiscoverInterface discoverInterface) {
        this.discoverInterface = discoverInterface;
    }

    public void setToolbarLogoResId(int toolbarLogoResId) {
        this.toolbarLogoResId = toolbarLogoResId;
    }

    /**
     * One holder class serves all four row types. Each view field is null when the inflated layout
     * has no view with that id.
     */
    private class DiscoveryViewHolder extends RecyclerView.ViewHolder {
        View cardLayout;
        ImageView profileImage;
        TextView nameAgeView;
        TextView descriptionView;
        View skipOverlay;
        GestureDetectorCompat gestureDetector;
        ImageView likeImage;
        ImageView toolbarLogo;
        View getMoreText;
        TextView timerText;
        View loadMoreButton;
        public boolean footerInitialized = false;
        View loadingCircle1;
        View loadingCircle2;

        // target has to be strongly referenced to prevent GC cleanup
        Target target;

        public DiscoveryViewHolder(View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.card_layout);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_picture);
            nameAgeView = (TextView) itemView.findViewById(R.id.name_age_view);
            descriptionView = (TextView) itemView.findViewById(R.id.description_view);
            skipOverlay = itemView.findViewById(R.id.skip_overlay);
            likeImage = (ImageView) itemView.findViewById(R.id.like_overlay);
            toolbarLogo = (ImageView) itemView.findViewById(R.id.toolbar_logo);
            getMoreText = itemView.findViewById(R.id.get_more_text);
            timerText = (TextView) itemView.findViewById(R.id.timer_text);
            loadMoreButton = itemView.findViewById(R.id.load_more_button);
            loadingCircle1 = itemView.findViewById(R.id.loading_circle1);
            loadingCircle2 = itemView.findViewById(R.id.loading_circle2);

            // onPrepareLoad leaves the picture hidden. It becomes visible only in onBitmapLoaded
            // or onBitmapFailed, showing the bitmap or the error drawable.
            target = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (profileImage != null) {
                        profileImage.setVisibility(View.VISIBLE);
                        profileImage.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (profileImage != null) {
                        profileImage.setVisibility(View.VISIBLE);
                        profileImage.setImageDrawable(errorDrawable);
                    }
                }
            };
        }
    }

    /**
     * Row layout for n profiles: 0 is the header, 1 to n are profiles (dataSet index position-1),
     * n+1 is the loading row and n+2 is the footer.
     */
    private class DiscoveryAdapter extends RecyclerView.Adapter<DiscoveryViewHolder> {

        private final int VIEWTYPE_HEADER = 0;
        private final int VIEWTYPE_FOOTER = 1;
        private final int VIEWTYPE_LOADING = 2;
        private final int VIEWTYPE_NORMAL = 3;
        private ArrayList<Profile> dataSet;

        private DiscoveryAdapter() {
            dataSet = new ArrayList<>();
        }

        public void setData(ArrayList<Profile> dataSet) {
            this.dataSet = dataSet;
            notifyDataSetChanged();
        }

        public ArrayList<Profile> getDataSet() {
            return dataSet;
        }

        /**
         * The three fixed rows hash fixed strings. A profile row hashes its id joined with its
         * adapter position, so the same profile at a new position gets a new id.
         */
        @Override
        public long getItemId(int position) {

            switch (getItemViewType(position)) {
                case VIEWTYPE_HEADER:
                    return "header".hashCode();
                case VIEWTYPE_FOOTER:
                    return "footer".hashCode();
                case VIEWTYPE_LOADING:
                    return "loading".hashCode();
                case VIEWTYPE_NORMAL:
                default:
                    return (dataSet.get(position - 1).getId() + position).hashCode();
            }
        }

        /**
         * Any view type other than normal, header or loading inflates the footer layout.
         */
        @Override
        public DiscoveryFragment.DiscoveryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView;
            if (viewType == VIEWTYPE_NORMAL) {
                rootView = LayoutInflater.from(getContext()).inflate(R.layout.discovery_item_layout, parent, false);
            } else if (viewType == VIEWTYPE_HEADER) {
                rootView = LayoutInflater.from(getContext()).inflate(R.layout.discovery_header_layout, parent, false);
            } else if (viewType == VIEWTYPE_LOADING) {
                rootView = LayoutInflater.from(getContext()).inflate(R.layout.discovery_loading_layout, parent, false);
            } else {
                rootView = LayoutInflater.from(getContext()).inflate(R.layout.discovery_footer_layout, parent, false);
            }

            return new DiscoveryViewHolder(rootView);
        }


        @Override
        public void onBindViewHolder(final DiscoveryFragment.DiscoveryViewHolder holder, final int position) {
            if (getItemViewType(position) == VIEWTYPE_NORMAL) {

                // Every fifth profile row (positions 4, 9, 14 and so on) gets a taller 1:1.5 card,
                // which staggers the columns; the rest are square. Both branches set the ratio
                // because recycled holders keep the last one.
                if (position % 5 == 4) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.cardLayout.getLayoutParams();
                    params.dimensionRatio = "1:1.5";
                    holder.cardLayout.setLayoutParams(params);
                } else {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.cardLayout.getLayoutParams();
                    params.dimensionRatio = "1:1";
                    holder.cardLayout.setLayoutParams(params);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //do nothing
                    }
                });

                // The captured user and position tie the listeners below to this bind; the next
                // bind replaces them.
                final Profile user = dataSet.get(position - 1);

                // Profiles already skipped keep the skip overlay up; others start with it hidden.
                holder.skipOverlay.setVisibility(dataSet.get(position - 1).skippedHim() ? View.VISIBLE : View.GONE);

                // A new detector is built on every bind, so its callbacks always refer to the
                // profile now bound. Only the double-tap listener below acts on gestures.
                holder.gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }
                });

                holder.gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {

                        // The tap is still consumed, so a second card cannot open while the first
                        // is opening.
                        if (isOpeningProfile) {
                            return true;
                        }

                        if (discoverInterface != null) {

                            // Passes the card's on-screen bounds as the transition source. It also
                            // passes the first column's first visible adapter position and its top
                            // offset, the same pair that setInitialPosition and setInitialOffset
                            // take to restore the scroll.
                            int[] loc = new int[2];
                            holder.itemView.getLocationOnScreen(loc);
                            ViewPosition sourcePos = new ViewPosition(loc[0], loc[1], holder.itemView.getWidth(), holder.itemView.getHeight());

                            int[] pos = new int[2];
                            StaggeredGridLayoutManager mLayout = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager());
                            mLayout.findFirstVisibleItemPositions(pos);
                            View firstChild = recyclerView.getLayoutManager().findViewByPosition(pos[0]);
                            int currentOffset = firstChild.getTop();

                            discoverInterface.onGridItemTapped(position, user, holder.profileImage, sourcePos, currentOffset, pos[0]);

                            // Set only after a handoff, so with no interface a tap does nothing
                            // and blocks nothing.
                            isOpeningProfile = true;
                        }

                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {

                        if (isOpeningProfile) {
                            return true;
                        }

                        // Skipped profiles get neither the animation nor a like.
                        if (user.skippedHim()) {
                            return true;
                        }

                        // The animation plays on every double tap, but a profile already liked
                        // stops here, so the swipe is never sent twice.
                        startPopinAnimation(holder.likeImage);

                        if (user.likedHim()) {
                            return true;
                        }

                        DiscoverManager.getInstance().registerSwipe(SwipeType.RIGHT, user.getId());
                        DiscoverManager.getInstance().sendSwipes(getContext());
                        // OR-ing 1 sets the lowest bit of the cached relation and keeps the other
                        // bits. Example: relation 2 becomes 3, and 3 stays 3. The cache is saved
                        // at once.
                        int relation = CentralProfilesCache.getInstance().getProfile(user.getId()).getRelation();
                        CentralProfilesCache.getInstance().getProfile(user.getId()).setRelation(relation | 1);
                        CentralProfilesCache.getInstance().saveCache(getContext());

                        // If the other profile has already liked this user, the interface is asked
                        // to show the match overlay.
                        if (user.likedMe() && discoverInterface != null) {
                            discoverInterface.onShowMatchOverlay(user);
                        }

                        return true;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return false;
                    }
                });


                // ACTION_DOWN shows the skip overlay as press feedback. UP or CANCEL hides it
                // again unless the profile was skipped. Every event goes to the gesture detector,
                // and returning true consumes the touch.
                holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent e) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            holder.skipOverlay.setVisibility(View.VISIBLE);
                        } else if (!user.skippedHim() && (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP)) {
                            holder.skipOverlay.setVisibility(View.GONE);
                        }
                        holder.gestureDetector.onTouchEvent(e);
                        return true;
                    }
                });

                // The picture stays hidden until Picasso delivers a bitmap or error drawable, so a
                // recycled holder never shows the previous profile's picture. With no images it
                // stays hidden, and the holder's request still pending is cancelled.
                holder.profileImage.setVisibility(View.INVISIBLE);
                // Cancelling the holder's pending request stops a late bitmap for an earlier
                // profile from landing in this recycled card.
                Picasso.with(getContext()).cancelRequest(holder.target);
                // Only the first image is used, cropped to 350 by 350 with no placeholder.
                if (user.getImages() != null && !user.getImages().isEmpty()) {
                    Picasso.with(getContext())
                            .load(user.getImages().get(0).getUrl())
                            .noPlaceholder()
                            .resize(350, 350)
                            .centerCrop()
                            .into(holder.target);
                }

                holder.nameAgeView.setText(user.getName() + ", " + user.getAge());
                holder.descriptionView.setText(user.getBio());

                // The transition name is unique per profile id, so a shared-element transition can
                // pair this picture with the one on the opened profile screen.
                ViewCompat.setTransitionName(holder.profileImage, "ProfileTransition" + user.getId());

            } else if (getItemViewType(position) == VIEWTYPE_HEADER) {
                // Full span stretches the header across both columns.
                StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);

                params.setFullSpan(true);
                holder.itemView.setLayoutParams(params);
                if (holder.toolbarLogo != null && toolbarLogoResId >= 0) {
                    holder.toolbarLogo.setImageResource(toolbarLogoResId);
                }
            } else if (getItemViewType(position) == VIEWTYPE_FOOTER) {
                // While swipes remain, the footer is hidden.
                if (DiscoverManager.getInstance().getLeft() > 0) {
                    holder.itemView.setVisibility(View.GONE);
                } else {
                    // Full span makes the footer as wide as both columns. Its height comes from
                    // the footer_height dimension.
                    holder.footerInitialized = true;
                    StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.footer_height));

                    params.setFullSpan(true);
                    holder.itemView.setLayoutParams(params);
                    if (style != null && style.loadMoreButtonBackgroundResId >= 0) {
                        holder.loadMoreButton.setBackgroundResource(style.loadMoreButtonBackgroundResId);
                    }
                    // The style's background is applied only if the row has none yet, so a rebind
                    // does not reset it.
                    if (holder.itemView.getBackground() == null && style != null && style.backgroundResId >= 0) {
                        holder.itemView.setBackgroundResource(style.backgroundResId);
                    }
                    holder.itemView.setVisibility(View.VISIBLE);
                    // While the countdown runs, the text and timer show and the button hides.
                    // Example: 3,725,000 ms left becomes 3725 seconds, shown as 01:02:05.
                    if (DiscoverManager.getInstance().getCountdownEnd() > System.currentTimeMillis()) {
                        if (holder.timerText.getVisibility() != View.VISIBLE) {
                            holder.getMoreText.setVisibility(View.VISIBLE);
                            holder.timerText.setVisibility(View.VISIBLE);
                        }
                        holder.timerText.setText(getTimerString((DiscoverManager.getInstance().getCountdownEnd() - System.currentTimeMillis()) / 1000));
                        if (holder.loadMoreButton.getVisibility() == View.VISIBLE) {
                            holder.loadMoreButton.setVisibility(View.GONE);
                        }
                    } else {
                        holder.getMoreText.setVisibility(View.GONE);
                        holder.timerText.setVisibility(View.GONE);
                        holder.loadMoreButton.setVisibility(View.VISIBLE);
                        holder.loadMoreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DiscoverManager.getInstance().fetchProfiles(getContext(), true);
                            }
                        });
                    }
                }
            } else if (getItemViewType(position) == VIEWTYPE_LOADING) {
                // Full span keeps the loading row across both columns. While loading, two circles
                // spin at 1600 ms and 1300 ms per turn; a repeat count of -1 means forever.
                // Otherwise the row gets zero height and is hidden, so it takes no space, and the
                // spins are cleared.
                StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
                params.setFullSpan(true);
                holder.itemView.setLayoutParams(params);
                if (loadingProfiles) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    startRotateAnimation(holder.loadingCircle1, 1600, -1);
                    startRotateAnimation(holder.loadingCircle2, 1300, -1);
                } else {
                    holder.itemView.getLayoutParams().height = 0;
                    holder.itemView.setVisibility(View.GONE);
                    holder.loadingCircle1.clearAnimation();
                    holder.loadingCircle2.clearAnimation();
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count adds three fixed rows to the profiles: an empty list gives 3, and a null
            // list gives 2.
            if (dataSet == null) {
                return 2;
            } else {
                return dataSet.size() + 3;  // header, loading row and footer
            }
        }

        /**
         * Example with 4 profiles: 0 is the header, 1 to 4 are profiles, 5 is the loading row and
         * 6 is the footer.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEWTYPE_HEADER;
            } else if (position == dataSet.size() + 2) {
                return VIEWTYPE_FOOTER;
            } else if (position == dataSet.size() + 1) {
                return VIEWTYPE_LOADING;
            }
            return VIEWTYPE_NORMAL;
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds and pads each to at least two digits.
     * Example: 3725 gives 1, 2 and 5, shown as 01:02:05. Hours are not capped, so 360000 seconds
     * gives 100:00:00.
     */
    public static String getTimerString(long totalSecs) {

        long seconds = totalSecs % 60;
        long minutes = (totalSecs / 60) % 60;
        long hours = totalSecs / (60 * 60);
        String sec = String.valueOf(seconds);
        String min = String.valueOf(minutes);
        String h = String.valueOf(hours);
        while (sec.length() < 2) {
            sec = "0" + sec;
        }
        while (min.length() < 2) {
            min = "0" + min;
        }
        while (h.length() < 2) {
            h = "0" + h;
        }
        return h + ":" + min + ":" + sec;
    }


    /**
     * Clearing first stops rebinds from stacking animations. The turn is around the view's center,
     * and the linear interpolator keeps the speed even.
     */
    public static void startRotateAnimation(View imageView, long duration, int repeatCount) {
        imageView.clearAnimation();
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setRepeatCount(repeatCount);
        anim.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(anim);
    }


    /**
     * Read at each footer bind. With no style, the footer layout keeps its own button and row
     * backgrounds.
     */
    public void setStyle(DiscoveryFooterStyle style) {
        this.style = style;
    }

    public int getInitialPosition() {
        return initialPosition;
    }

    /**
     * Read only in setupUi, so a change after the view is built takes effect only when the view is
     * rebuilt.
     */
    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }

    public int getInitialOffset() {
        return initialOffset;
    }

    public void setInitialOffset(int initialOffset) {
        this.initialOffset = initialOffset;
    }
}
