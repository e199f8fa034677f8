/*
 * Tests of the discovery tab, run on MainMenuActivity against the server that AppTestCase's signUp
 * and call reach. Most tests call openDiscovery first, which signs up the other users, logs the
 * app in as a new user, selects the tab and waits for the grid's first page; the last test sets
 * the same fields itself. Taps are built from MotionEvents and sent straight to grid tiles.
 * Results are then read from the tile views, from DiscoverManager's profile list or from the
 * server's relations of another user.
 */
package com.grid;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.testing.AppTestCase;
import com.ui.activities.MainMenuActivity;
import com.ui.fragments.ProfileFragment;
import com.velnevo.SharedPreferencesHelper;
import com.zentera.Profile;

import org.junit.Test;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discovery tab: the grid of profiles from the server, double tap to like, tap to open, more at the end. */
public class DiscoveryTest extends AppTestCase {

    private Account[] others;
    private Account me;
    private MainMenuActivity activity;
    /**
     * Set inside the waitUntil conditions, so tile() can be used only after a grid wait has
     * succeeded.
     */
    private RecyclerView grid;

    /** Signs up `count` users with a picture each (discovery shows only those), then opens the tab as another user. */
    private void openDiscovery(int count) throws Exception {
        others = new Account[count];
        for (int i = 0; i < count; i++) {
            // Two-digit names, so index 20 gives "other20" as the later assertion expects; all
            // users share one location.
            others[i] = signUp(String.format("other%02d", i), "female", 52.5, 13.4);
            call("POST", "api/v1/me/profile/images", others[i].token, "picture");
        }
        logInApp(me = signUp("myself", "male", 52.5, 13.4));
        activity = start(MainMenuActivity.class, new Intent(context, MainMenuActivity.class));
        activity.mainTabs.getTabAt(MainMenuActivity.DISCOVERY_TAB_POSITION).select();
        // The grid holds at most 20 profiles on its first page plus three other rows: 25 users
        // give 23 rows, 2 users give 5.
        waitUntil("the first page in the grid", () -> (grid = activity.findViewById(R.id.recycler_view)) != null
                && grid.getAdapter().getItemCount() == Math.min(count, 20) + 3);
    }

    /**
     * The tile must be laid out; findViewHolderForAdapterPosition returns null otherwise and this
     * throws.
     */
    private View tile(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Arguments are downTime, eventTime, action, x, y and metaState; the event goes back to the
     * pool once dispatched.
     */
    private static void touch(View view, int action, long down, long at) {
        MotionEvent event = MotionEvent.obtain(down, at, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void profilesLoadAndMoreLoadAtTheEnd() throws Exception {
        openDiscovery(25);
        // Position 1 holds the first profile.
        assertEquals("other00, 30", ((TextView) tile(1).findViewById(R.id.name_age_view)).getText().toString());

        // Reaching the last row loads the next page: 25 profiles plus three rows make 28.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        waitUntil("the next page in the grid", () -> grid.getAdapter().getItemCount() == 25 + 3);
        Set<String> names = new HashSet<>();
        for (Profile profile : DiscoverManager.getInstance().getProfiles()) {
            names.add(profile.getName());
        }
        // A set of names, so 25 shows that the second page brought five new profiles and no
        // repeats.
        assertEquals(25, names.size());
        // Position 21 is the 21st profile, other20, which only the second page brought.
        grid.scrollToPosition(21);
        idle();
        assertEquals("other20, 30", ((TextView) tile(21).findViewById(R.id.name_age_view)).getText().toString());
    }

    @Test
    public void doubleTapLikes() throws Exception {
        openDiscovery(2);
        View tile = tile(1);
        long t = SystemClock.uptimeMillis();
        // Two taps of 50 ms each, the second starting 120 ms after the first, form a double tap.
        touch(tile, MotionEvent.ACTION_DOWN, t, t);
        touch(tile, MotionEvent.ACTION_UP, t, t + 50);
        touch(tile, MotionEvent.ACTION_DOWN, t + 120, t + 120);
        touch(tile, MotionEvent.ACTION_UP, t + 120, t + 170);

        assertEquals(View.VISIBLE, tile.findViewById(R.id.like_overlay).getVisibility());
        // Polls the liked user's relations for the entry about me until its state is 4.
        waitUntil("the like on the server", () -> {
            JsonArray relations = call("GET", "api/v1/me/profile/relations", others[0].token, null)
                    .getAsJsonObject("data").getAsJsonArray("relations");
            for (JsonElement r : relations) {
                if (r.getAsJsonObject().getAsJsonObject("profile").get("_id").getAsString().equals(me.id())) {
                    return r.getAsJsonObject().get("state").getAsInt() == 4;
                }
            }
            return false;
        });
    }

    @Test
    public void tapOpensTheProfile() throws Exception {
        openDiscovery(2);
        long t = SystemClock.uptimeMillis();
        // Position 2 shows the second profile, others[1], as the assertion on the arguments
        // checks.
        touch(tile(2), MotionEvent.ACTION_DOWN, t, t);
        touch(tile(2), MotionEvent.ACTION_UP, t, t + 50);
        // The tap counts once the double-tap time has passed; the profile shows after its first picture.
        waitUntil("the profile shown", () -> {
            // Moves the main looper on 100 ms per poll, so the double-tap time can pass and the
            // tap counts as a single one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.tabStacker.getCurrentTopFragment() instanceof ProfileFragment
                    && activity.tabStacker.getCurrentTopFragment().getView() != null
                    && activity.tabStacker.getCurrentTopFragment().getView().getVisibility() == View.VISIBLE;
        });
        ProfileFragment profile = (ProfileFragment) activity.tabStacker.getCurrentTopFragment();
        assertEquals(others[1].id(), ((Profile) profile.getArguments().getSerializable(".userProfileExtra")).getId());
        TextView name = profile.getView().findViewById(com.melranix.R.id.user_info);
        assertTrue(name.getText().toString().startsWith("other01"));
    }

    @Test
    public void aSavedIdWithoutACachedProfileDoesNotStopTheStart() throws Exception {
        // The saved id list names a profile that no cache holds; the tab must still start and show
        // the two server profiles.
        SharedPreferencesHelper.saveString(context, ".discoverydProfilesIds", "[\"notcached\"]");
        openDiscovery(2);
        assertEquals(2, DiscoverManager.getInstance().getProfiles().size());
    }

    @Test
    public void aTileWhoseProfileLostItsPicturesShowsNoPicture() throws Exception {
        // Two profiles kept from the last run, whose pictures are on a host that has not answered yet.
        try (ServerSocket slowHost = new ServerSocket(0)) {
            // The socket is bound but never accepts, so picture loads from it stay pending until
            // the socket closes.
            keepTwoProfiles(".discoverydProfilesIds", slowHost.getLocalPort());
            logInApp(signUp("myself", "male", 52.5, 13.4));
            activity = start(MainMenuActivity.class, new Intent(context, MainMenuActivity.class));
            activity.mainTabs.getTabAt(MainMenuActivity.DISCOVERY_TAB_POSITION).select();
            waitUntil("both tiles", () -> (grid = activity.findViewById(R.id.recycler_view)) != null
                    && grid.findViewHolderForAdapterPosition(2) != null);
            // As when a later fetch brings the first tile's profile without pictures.
            DiscoverManager.getInstance().getProfiles().get(0).getImages().clear();
            // Rebinds the tiles after the first profile lost its images.
            activity.getDiscoveryFragment().refreshAdapterData();
            idle();
        }
        // With the host gone, the loads still on their way fail.
        settle("the second tile's load to end", () -> tile(2).findViewById(R.id.profile_picture).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, tile(1).findViewById(R.id.profile_picture).getVisibility());
    }
}
