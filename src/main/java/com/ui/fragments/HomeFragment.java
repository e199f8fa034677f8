/*
 * Shows a home screen as one vertical RecyclerView: an empty pinned header, a horizontal strip of
 * suggested profiles, a filter header with three radio buttons, and a run of activity rows filled
 * from SuggestedUser placeholder data. ActivityAdapter feeds both the list and the
 * StickyHeaderItemDecoration, so positions 0 and 2 also serve as pinned headers. The selected
 * filter lives in the fragment's activityType field. The inline header, the pinned header and the
 * touch handling all read it or write it through applyFilter. Tapping an activity row, a suggested
 * profile or the profile menu item pushes a ProfileFragment through MainMenuActivity.
 */
package com.ui.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.grid.SuggestedUser;
import com.melranix.R;
import com.ui.activities.MainMenuActivity;
import com.utils.Enums;
import com.obrora.StickyHeaderItemDecoration;
import com.obrora.tabstacker.TabStacker;

public class HomeFragment extends BaseFragment implements TabStacker.TabStackInterface {

    NestedScrollView nestedScrollView;
    /**
     * Current filter choice, starting at ALL. Header bindings check the matching radio button from
     * it, so the choice outlives the recycling of the header rows.
     */
    Enums.ActivityType activityType = Enums.ActivityType.ALL;
    RecyclerView activityRecyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One instance is shared by every suggested-profiles row holder. It is created in setupUi
     * before the list can bind position 1.
     */
    PopularProfilesAdapter popularProfilesAdapter;

    View logout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment, so the profile menu item would not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.home_fragment_layout, container, false);
        // Order matters: inflate must fill the view fields before setupUi attaches adapters and
        // listeners to them.
        inflate(rootView);
        setupUi();
        setupToolbar();
        return rootView;
    }

    private void inflate(View rootView) {
        activityRecyclerView = (RecyclerView) rootView.findViewById(R.id.activity_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
    }

    private void setupUi() {

        // Created before the activity adapter is set, because binding position 1 hands this
        // adapter to the nested horizontal list.
        popularProfilesAdapter = new PopularProfilesAdapter();

        activityRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ActivityAdapter adapter = new ActivityAdapter();
        activityRecyclerView.setAdapter(adapter);
        // The decoration gets the same adapter, which answers its header questions through the
        // StickyHeaderInterface methods below.
        StickyHeaderItemDecoration stickyHeaderItemDecoration = new StickyHeaderItemDecoration(activityRecyclerView, adapter);
        activityRecyclerView.addItemDecoration(stickyHeaderItemDecoration);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // This only hides the refresh spinner after 1000 ms; no data is reloaded here. The
                // Handler is built inside the refresh callback on the main thread, so the runnable
                // also runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });
    }

    private void applyFilter(Enums.ActivityType activityType) {
        // Only records the choice; the rows themselves do not change with it. Header bindings read
        // the field later to check the matching radio button.
        this.activityType = activityType;
    }

    public void scrollToTop() {
        // Guards calls made before onCreateView or before the adapter is set, when there is
        // nothing to scroll.
        if(activityRecyclerView != null && activityRecyclerView.getAdapter() != null) {
            activityRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.home_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_profile:
                // Pushes a ProfileFragment with no arguments, unlike the row clicks, which put a
                // SuggestedUser in its bundle.
                ProfileFragment profileFragment = new ProfileFragment();
                ((MainMenuActivity)getActivity()).pushFragment(profileFragment);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason presentReason) {
        Log.d("FRAGMENT DEBUG", presentReason.name());

        // getActivity returns null while the fragment is detached. Otherwise the action bar's up
        // arrow is turned off each time this tab is presented.
        if(getActivity() != null) {
            ((MainMenuActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason dismissReason) {

    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle savedInstanceState) {

    }

    @Override
    public View onSaveTabFragmentInstance(Bundle outState) {
        return null;
    }

    private void setupToolbar() {}

    /**
     * Feeds the horizontal suggested-profiles strip shown in row 1, with one item per placeholder
     * entry.
     */
    private class PopularProfilesAdapter extends RecyclerView.Adapter<PopularProfilesViewHolder> {

        @Override
        public PopularProfilesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.popular_profile_layout, parent, false);
            PopularProfilesViewHolder holder = new PopularProfilesViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(PopularProfilesViewHolder holder, int position) {

            // The placeholder list is rebuilt on every bind and in getItemCount. Both calls must
            // yield lists of the same length, or get(position) can run past the end.
            final SuggestedUser user = SuggestedUser.buildPlaceholderData(getContext()).get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ProfileFragment profileFragment = new ProfileFragment();
                    Bundle bundle = new Bundle();
                    // The activity rows below use the same key, so both click paths give
                    // ProfileFragment its user the same way.
                    bundle.putSerializable(".userProfileExtra", user);
                    profileFragment.setArguments(bundle);

                    ((MainMenuActivity)getActivity()).pushFragment(profileFragment);
                }
            });
        }

        @Override
        public int getItemCount() {
            return SuggestedUser.buildPlaceholderData(getContext()).size();
        }
    }

    private class PopularProfilesViewHolder extends RecyclerView.ViewHolder {

        ImageView profileImage;

        public PopularProfilesViewHolder(View itemView) {
            super(itemView);

            profileImage = (ImageView) itemView.findViewById(R.id.profile_picture);
        }
    }

    /**
     * Lays out the main list by position: 0 is the empty pinned header, 1 the suggested-profiles
     * strip, 2 the filter header and 3 to 41 the activity rows. It also carries the sticky-header
     * callbacks that let positions 0 and 2 act as section headers.
     */
    private class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.ActivityViewHolder> implements StickyHeaderItemDecoration.StickyHeaderInterface {

        final int VIEW_TYPE_NORMAL = 0;
        final int VIEW_TYPE_HEADER = 1;
        final int VIEW_TYPE_POPULAR = 2;
        final int VIEW_TYPE_POPULAR_HEADER = 3;

        boolean toggler = false;

        @Override
        public ActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView;

            // Each view type gets its own layout. Any unknown type falls through to the normal
            // activity row.
            switch (viewType) {

                case VIEW_TYPE_HEADER:
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.user_activity_header_layout, parent, false);
                    return new ActivityViewHolder(itemView, viewType);

                case VIEW_TYPE_POPULAR:
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.user_activity_popular_profiles_layout, parent, false);
                    return new ActivityViewHolder(itemView, viewType);

                case VIEW_TYPE_POPULAR_HEADER:
                    // This is also the layout getHeaderLayout returns for header 0, so the inline
                    // row and its pinned copy match.
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.user_activity_empty_header, parent, false);
                    return new ActivityViewHolder(itemView, viewType);

                case VIEW_TYPE_NORMAL:
                default:
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.user_activity_item_layout, parent, false);
                    return new ActivityViewHolder(itemView, viewType);
            }
        }

        @Override
        public void onBindViewHolder(final ActivityViewHolder holder, int position) {

            // Activity rows start at position 3, so (position - 3) % 20 maps them onto placeholder
            // indexes 0 to 19. For example, positions 3 and 23 both show entry 0, and position 41
            // shows entry 18. The placeholder list therefore needs at least 20 entries.
            if (getItemViewType(position) == VIEW_TYPE_NORMAL) {
                //bind item

                final SuggestedUser user = SuggestedUser.buildPlaceholderData(getContext()).get((position - 3) % 20);
                // The type icon alternates by position parity: even positions (4, 6, ...) get the
                // match icon, odd ones (3, 5, ...) the liked icon.
                switch (position%2) {
                    case 0:
                        holder.activityTypeIcon.setImageResource(R.drawable.activity_type_match);
                        break;
                    case 1:
                        holder.activityTypeIcon.setImageResource(R.drawable.activity_type_liked);
                        break;
                }

                // The listener is replaced on every bind, so a recycled holder always opens the
                // user for its current position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ProfileFragment profileFragment = new ProfileFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(".userProfileExtra", user);
                        profileFragment.setArguments(bundle);

                        ((MainMenuActivity)getActivity()).pushFragment(profileFragment);
                    }
                });
            } else if(getItemViewType(position) == VIEW_TYPE_POPULAR) {

                // Row 1's holder can be rebound after recycling. The null check attaches the
                // layout manager and the shared adapter only once per nested RecyclerView.
                if(holder.popularProfilesRecyclerView.getAdapter() == null) {
                    holder.popularProfilesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    holder.popularProfilesRecyclerView.setAdapter(popularProfilesAdapter);
                }
            } else if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                // The button is checked before the new listener is set. Any listener left from an
                // earlier bind of this holder therefore fires with the current activityType, which
                // re-applies the same value.
                switch (activityType) {
                    case ALL:
                        holder.activityRadioGroup.check(R.id.activity_all_button);
                        break;
                    case MATCHES:
                        holder.activityRadioGroup.check(R.id.activity_matched_button);
                        break;
                    case LIKES:
                        holder.activityRadioGroup.check(R.id.activity_liked_button);
                }

                // Picking a button in the inline header only calls applyFilter; the adapter is not
                // notified.
                holder.activityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        switch (checkedId) {
                            case R.id.activity_all_button:
                                applyFilter(Enums.ActivityType.ALL);
                                break;
                            case R.id.activity_matched_button:
                                applyFilter(Enums.ActivityType.MATCHES);
                                break;
                            case R.id.activity_liked_button:
                                applyFilter(Enums.ActivityType.LIKES);
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public boolean isHeader(int position) {
            // Positions 0 and 2 head the two sections; every other position is content.
            return position == 0 || position == 2;
        }

        @Override
        public int getHeaderPositionForItem(int itemPosition) {

            // Items 0 and 1 belong to the empty header's section. From item 2 on, the filter
            // header is the pinned one; for example, item 10 returns 2.
            if (itemPosition <= 1)
                return 0;
            return 2;
        }

        @Override
        public int getHeaderLayout(int headerPosition) {
            // Matches the layouts onCreateViewHolder uses for positions 0 and 2. Any other header
            // position also gets the filter layout.
            if (headerPosition == 0)
                return R.layout.user_activity_empty_header;
            else
                return R.layout.user_activity_header_layout;
        }

        @Override
        public void bindHeaderData(View header, int headerPosition) {

            // Only the filter header has data to bind. The pinned copy's radio group is checked
            // from activityType so that it agrees with the inline header.
            if (headerPosition == 2) {
                RadioGroup activityRadioGroup = (RadioGroup) header.findViewById(R.id.activity_radio_group);

                switch (activityType) {
                    case ALL:
                        activityRadioGroup.check(R.id.activity_all_button);
                        break;
                    case MATCHES:
                        activityRadioGroup.check(R.id.activity_matched_button);
                        break;
                    case LIKES:
                        activityRadioGroup.check(R.id.activity_liked_button);
                }
            }
        }

        @Override
        public void onHeaderTouchEvent(View header, MotionEvent event) {

            // Only ACTION_DOWN is handled. The tap point is tested by hand against one rectangle
            // per button, built from the button's getX/getY offset plus its width and height.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                RadioGroup activityRadioGroup = (RadioGroup) header.findViewById(R.id.activity_radio_group);
                RadioButton allButton = (RadioButton) header.findViewById(R.id.activity_all_button);
                RadioButton matchButton = (RadioButton) header.findViewById(R.id.activity_matched_button);
                RadioButton likedButton = (RadioButton) header.findViewById(R.id.activity_liked_button);

                if (activityRadioGroup != null) {

                    int[] location = new int[2];
                    location[0] = (int) allButton.getX();
                    location[1] = (int) allButton.getY();
                    Rect allRect = new Rect(location[0], location[1], location[0] + allButton.getWidth(), location[1] + allButton.getHeight());
                    location[0] = (int) matchButton.getX();
                    location[1] = (int) matchButton.getY();
                    Rect matchRect = new Rect(location[0], location[1], location[0] + matchButton.getWidth(), location[1] + matchButton.getHeight());
                    location[0] = (int) likedButton.getX();
                    location[1] = (int) likedButton.getY();
                    Rect likedRect = new Rect(location[0], location[1], location[0] + likedButton.getWidth(), location[1] + likedButton.getHeight());

                    // Tapping the filter that is already selected scrolls the list to the top
                    // after 300 ms. Tapping a different one applies it and calls
                    // notifyItemChanged(2), so the inline header row rebinds and checks the new
                    // button.
                    if (allRect.contains((int) event.getX(), (int) event.getY())) {

                        if (activityType.equals(Enums.ActivityType.ALL)) {
                            activityRecyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activityRecyclerView.smoothScrollToPosition(0);
                                }
                            }, 300);
                        } else {
                            applyFilter(Enums.ActivityType.ALL);
                            notifyItemChanged(2);
                        }
                    } else if (matchRect.contains((int) event.getX(), (int) event.getY())) {

                        // Same rule as the ALL branch, applied to MATCHES.
                        if (activityType.equals(Enums.ActivityType.MATCHES)) {

                            activityRecyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activityRecyclerView.smoothScrollToPosition(0);
                                }
                            }, 300);
                        } else {

                            applyFilter(Enums.ActivityType.MATCHES);
                            notifyItemChanged(2);
                        }
                    } else if (likedRect.contains((int) event.getX(), (int) event.getY())) {

                        // Same rule again, applied to LIKES.
                        if (activityType.equals(Enums.ActivityType.LIKES)) {

                            activityRecyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activityRecyclerView.smoothScrollToPosition(0);
                                }
                            }, 300);
                        } else {

                            applyFilter(Enums.ActivityType.LIKES);
                            notifyItemChanged(2);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The layout is fixed: the first three positions are the special rows, and every later
            // position is a normal activity row.
            if (position == 0) {
                return VIEW_TYPE_POPULAR_HEADER;
            } else if (position == 1) {
                return VIEW_TYPE_POPULAR;
            } else if(position == 2) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            // Evaluates to 42, so positions run from 0 to 41: three special rows, then 39 activity
            // rows.
            return 20 * 2 + 2;
        }

        class ActivityViewHolder extends RecyclerView.ViewHolder {

            ImageView activityIcon;
            ImageView activityTypeIcon;
            TextView activityText;
            RecyclerView popularProfilesRecyclerView;

            RadioGroup activityRadioGroup;
            RadioButton allButton;
            RadioButton matchesButton;
            RadioButton likeButton;
            RadioButton viewButton;

            int type;

            public ActivityViewHolder(View itemView, int viewType) {
                super(itemView);

                // Only the views of this holder's own type are looked up; the rest stay null, and
                // the empty header type looks up none. Bind code must therefore touch only the
                // fields that belong to the holder's type.
                switch (viewType) {

                    case VIEW_TYPE_NORMAL:
                        activityIcon = (ImageView) itemView.findViewById(R.id.activity_icon);
                        activityTypeIcon = (ImageView) itemView.findViewById(R.id.activity_type_icon);
                        break;

                    case VIEW_TYPE_POPULAR:
                        popularProfilesRecyclerView = (RecyclerView) itemView.findViewById(R.id.popular_profiles_recycler_view);
                        break;

                    case VIEW_TYPE_HEADER:
                        activityRadioGroup = (RadioGroup) itemView.findViewById(R.id.activity_radio_group);
                        break;
                }
            }
        }
    }
}
