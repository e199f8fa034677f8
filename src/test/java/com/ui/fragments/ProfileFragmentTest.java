/*
 * Opens another account's profile from the discovery grid or the swipe game and checks that like,
 * skip, report and block reach the server, read back through the relations list. openApp creates
 * the other account, optionally with a picture, then signs up and logs in me and starts the main
 * menu; every test calls it first, directly or through openFromGrid. shownProfile is what settle
 * polls until a profile fragment is really on screen, so buttons are tapped only after that. The
 * last test drags the info panel on the account's own profile tab and checks how far two layout
 * guidelines move.
 */
package com.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melranix.R;
import com.testing.AppTestCase;
import com.ui.activities.MainMenuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile: like, skip, report and block, each reaching the server. */
public class ProfileFragmentTest extends AppTestCase {

    private Account other;
    private Account me;
    private MainMenuActivity activity;

    /**
     * The other account is created first and gets a picture only when asked; the grid tests pass
     * true, the swipe and drag tests false. The field me is assigned inside the logInApp call.
     */
    private void openApp(boolean withPicture) throws Exception {
        other = signUp("otheruser", "female", 52.5, 13.4);
        if (withPicture) {
            call("POST", "api/v1/me/profile/images", other.token, "picture");
        }
        logInApp(me = signUp("myself", "male", 52.5, 13.4));
        activity = start(MainMenuActivity.class, new Intent(context, MainMenuActivity.class));
    }

    /**
     * Returns the top fragment only when it is a ProfileFragment whose view exists and is visible,
     * and null otherwise.
     */
    private ProfileFragment shownProfile() {
        Object top = activity.tabStacker.getCurrentTopFragment();
        return top instanceof ProfileFragment && ((ProfileFragment) top).getView() != null
                && ((ProfileFragment) top).getView().getVisibility() == View.VISIBLE ? (ProfileFragment) top : null;
    }

    /** The other user's profile, opened with a tap on its tile in the discovery grid. */
    private ProfileFragment openFromGrid() throws Exception {
        openApp(true);
        activity.mainTabs.getTabAt(MainMenuActivity.DISCOVERY_TAB_POSITION).select();
        // A one-element array, because the lambda below cannot assign a captured local variable.
        RecyclerView[] grid = new RecyclerView[1];
        // Until the first page comes, position 1 is the loading row: header, the tile, loading row and footer.
        waitUntil("the tile", () -> (grid[0] = activity.findViewById(com.grid.R.id.recycler_view)) != null
                && grid[0].getAdapter().getItemCount() == 4 && grid[0].findViewHolderForAdapterPosition(1) != null);
        // The tile is tapped with a raw down and up pair at (10, 10), both with down time t and
        // event time t + 50, rather than with performClick.
        View tile = grid[0].findViewHolderForAdapterPosition(1).itemView;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t + 50, action, 10, 10, 0);
            tile.dispatchTouchEvent(event);
            event.recycle();
        }
        settle("the profile", () -> shownProfile() != null);
        return shownProfile();
    }

    private void click(ProfileFragment profile, int id) {
        profile.getView().findViewById(id).performClick();
        idle();
    }

    /** The relation state the server holds between `of` and the other side `with`, 0 if none. */
    private int relation(Account of, Account with) throws Exception {
        // Lists the relations that of can see and returns the state of the first entry whose
        // profile id is the id of with.
        for (JsonElement r : call("GET", "api/v1/me/profile/relations", of.token, null).getAsJsonObject("data").getAsJsonArray("relations")) {
            JsonObject relation = r.getAsJsonObject();
            if (relation.getAsJsonObject("profile").get("_id").getAsString().equals(with.id())) {
                return relation.get("state").getAsInt();
            }
        }
        // 0 when no entry names with.
        return 0;
    }

    @Test
    public void likeFromTheGrid() throws Exception {
        // The like is checked on the other account's list, where state 4 is expected, and
        // afterwards the grid fragment must be back on top.
        click(openFromGrid(), R.id.like_button);

        waitUntil("the like on the server", () -> relation(other, me) == 4);
        settle("the grid back on top", () -> activity.tabStacker.getCurrentTopFragment() == activity.getDiscoveryFragment());
    }

    @Test
    public void skipFromTheSwipeGame() throws Exception {
        // No picture this time; the card is opened with a click on the swipe view.
        openApp(false);
        SwipegameFragment game = activity.getSwipegameFragment();
        waitUntil("the card", () -> game.swipeView != null && !game.swipeView.getDataSet().isEmpty());
        game.swipeView.performClick();
        settle("the profile", () -> shownProfile() != null);

        click(shownProfile(), R.id.skip_button);
        // Back on the game, the card goes left and the first pass asks to confirm.
        settle("the pass tutorial", () -> activity.tabStacker.getCurrentTopFragment() == game
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The skip shows on my own list, with state 2.
        waitUntil("the skip on the server", () -> relation(me, other) == 2);
    }

    @Test
    public void reportAReason() throws Exception {
        ProfileFragment profile = openFromGrid();
        click(profile, R.id.top_right_icon);
        click(profile, R.id.profile_report);

        ListView reasons = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks row 1 of the list of reasons.
        reasons.performItemClick(null, 1, 1);
        // The server's answer to the report is what brings the offer to block as well.
        waitUntil("the offer to block too", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The expected message is the also_block string with the other user's name put in twice.
        assertEquals(activity.getString(R.string.also_block, "otheruser", "otheruser"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void blockConfirmed() throws Exception {
        ProfileFragment profile = openFromGrid();
        click(profile, R.id.top_right_icon);
        click(profile, R.id.profile_block);
        // Confirms the block on the latest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        settle("the grid back on top", () -> activity.tabStacker.getCurrentTopFragment() == activity.getDiscoveryFragment());
        // After the block, fetching the other profile as me answers with error code 404.
        assertEquals(404, call("GET", "api/v1/profiles/" + other.id(), me.token, null)
                .getAsJsonObject("data").getAsJsonObject("error").get("code").getAsInt());
        RecyclerView grid = activity.findViewById(com.grid.R.id.recycler_view);
        // A count of 3 means the other user's tile is gone from the grid.
        assertEquals("header, loading row and footer only", 3, grid.getAdapter().getItemCount());
    }

    private static int guideEnd(View guideline) {
        // The cast fails for any view that is not laid out inside a ConstraintLayout.
        return ((android.support.constraint.ConstraintLayout.LayoutParams) guideline.getLayoutParams()).guideEnd;
    }

    @Test
    public void draggingTheInfoPanelMovesBothGuidelinesByTheDrag() throws Exception {
        openApp(false);
        activity.mainTabs.getTabAt(MainMenuActivity.PROFILE_TAB_POSITION).select();
        idle();
        View view = activity.tabStacker.getCurrentTopFragment().getView();
        View info = view.findViewById(R.id.profile_info_guideline), gallery = view.findViewById(R.id.profile_image_guideline);
        int infoEnd = guideEnd(info), galleryEnd = guideEnd(gallery);
        View panel = view.findViewById(com.grid.R.id.profile_info_layout);
        long t = SystemClock.uptimeMillis();
        // Down at y = 300, then a move to y = 200, is an upward drag of 100 pixels; both guideline
        // ends must grow by exactly that 100.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}}) {
            MotionEvent event = MotionEvent.obtain(t, t + 50, step[0], 10, step[1], 0);
            panel.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals(infoEnd + 100, guideEnd(info));
        assertEquals(galleryEnd + 100, guideEnd(gallery));
    }
}
