/*
 * Logs accounts into the main menu and drives its swipe game fragment, checking each effect on the
 * server or on screen. The player signs up at latitude 40.0, the others a little north so that
 * they appear as cards. swipe and relations form the shared path: a swipe is made on the card
 * view, the question it raises is answered, and the server's relations lists are then compared as
 * name=state strings. Some tests set the server's swipe allowance and period, or stored profile
 * ids, before open, so the game's first load already sees them.
 */
package com.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.melranix.R;
import com.obrora.multislider.MultiSlider;
import com.testing.AppTestCase;
import com.ui.activities.MainMenuActivity;
import com.utils.Utils;
import com.zentera.Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The swipe game tab: likes and skips, a match, the filter and running out of swipes. */
public class SwipegameTest extends AppTestCase {

    /**
     * Set by open; the match and filter tests reach views and the toolbar through it.
     */
    private MainMenuActivity menu;

    /**
     * Logs the account in before starting the activity and returns its swipe game fragment; cards
     * load afterwards, so callers wait for them.
     */
    private SwipegameFragment open(Account me) {
        logInApp(me);
        menu = start(MainMenuActivity.class, new Intent(context, MainMenuActivity.class));
        return menu.getSwipegameFragment();
    }

    /**
     * Card names in the order of the data set, so tests can compare them with an exact list.
     */
    private static List<String> shown(SwipegameFragment game) {
        List<String> names = new ArrayList<>();
        for (Profile profile : game.swipeView.getDataSet()) {
            names.add(profile.getName());
        }
        return names;
    }

    /** Swipes the top card away and answers the first-swipe question with its positive button. */
    private static void swipe(SwipegameFragment game, boolean right) {
        if (right) {
            game.swipeView.swipeRight();
        } else {
            game.swipeView.swipeLeft();
        }
        // One second on the main looper lets the swipe finish and its question come up. The
        // assertion fails when no question is showing, so this helper fits only swipes that ask.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The relation bits of each profile in the account's relations list, by name. */
    private String relations(Account account) throws Exception {
        // Entries come out as name=state separated by spaces, in the server's order, for example
        // likedone=1 skipped=2; trim drops the trailing space.
        StringBuilder out = new StringBuilder();
        for (JsonElement r : call("GET", "api/v1/me/profile/relations", account.token, null)
                .getAsJsonObject("data").getAsJsonArray("relations")) {
            out.append(r.getAsJsonObject().getAsJsonObject("profile").get("name").getAsString())
                    .append('=').append(r.getAsJsonObject().get("state").getAsInt()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void likeAndSkipReachTheServer() throws Exception {
        Account liked = signUp("likedone", "female", 40.01, -74.0);
        signUp("skipped", "female", 40.01, -74.0);
        Account me = signUp("swiper", "male", 40.0, -74.0);
        SwipegameFragment game = open(me);
        waitUntil("two cards", () -> shown(game).size() == 2);

        // A right swipe on the first card, then a left swipe on the second, which gives the order
        // of the expected string.
        swipe(game, true);
        swipe(game, false);
        waitUntil("both swipes on the server", () -> relations(me).equals("likedone=1 skipped=2"));
        // The liked account sees the swiper with state 4.
        assertEquals("swiper=4", relations(liked));
    }

    @Test
    public void likingSomeoneWhoLikedMeShowsTheMatch() throws Exception {
        Account fan = signUp("admirer", "female", 40.01, -74.0);
        Account me = signUp("popular", "male", 40.0, -74.0);
        // The fan's right swipe is posted through the API before the game opens, so my like goes
        // to someone who already liked me.
        call("POST", "api/v1/me/profile/relations", fan.token, "{\"swipes\":[{\"type\":\"right\",\"profile\":\"" + me.id() + "\"}]}");
        SwipegameFragment game = open(me);
        waitUntil("the fan's card", () -> shown(game).contains("admirer"));

        swipe(game, true);
        // The match overlay must be visible right after the swipe, before the server has been
        // checked.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.matches_overlay).getVisibility());
        waitUntil("the match on the server", () -> relations(fan).equals("popular=5"));
    }

    private void signUpAged(String name, int age, double lat) throws Exception {
        // Gets a token from the label endpoint for a female at the given latitude, then signs up
        // with it, giving an age and using the name as email prefix, username and display name.
        String token = call("POST", "api/v1/auth/label", null, "{\"lat\":" + lat + ",\"lon\":-74.0,\"gender\":\"female\",\"os\":\"droid\"}")
                .get("token").getAsString();
        call("POST", "api/v1/auth/signup", token, "{\"email\":\"" + name + "@mail.com\",\"username\":\"" + name
                + "\",\"password\":\"Secret12\",\"age\":\"" + age + "\",\"name\":\"" + name + "\"}");
    }

    @Test
    public void theFilterChangesTheProfilesAskedFor() throws Exception {
        signUpAged("thirty", 30, 40.01);
        signUpAged("fifty", 50, 40.01);
        signUpAged("farfiftyfive", 55, 40.15);
        SwipegameFragment game = open(signUp("picky", "male", 40.0, -74.0));
        // Before the filter changes, only thirty is expected.
        waitUntil("the first cards", () -> shown(game).equals(Arrays.asList("thirty")));

        menu.getToolbar().getMenu().performIdentifierAction(R.id.action_filter, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View panel = game.getView().findViewById(R.id.filter);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((MultiSlider) panel.findViewById(R.id.age_seekbar)).getThumb(1).setValue(1000);
        ((MultiSlider) panel.findViewById(R.id.distance_seekbar)).getThumb(0).setValue(Utils.getValueFromScaled(1, 100, 5));
        assertEquals("Between 18 and 65+", ((TextView) panel.findViewById(R.id.age_interval)).getText().toString());
        assertEquals("From 1 to 5 miles", ((TextView) panel.findViewById(R.id.distance_interval)).getText().toString());
        menu.getToolbar().getMenu().performIdentifierAction(R.id.action_filter_check, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Worked distances: 0.01 degrees of latitude is about 0.7 miles and 0.15 degrees about 10
        // miles, so under a 5-mile limit fifty now comes in while farfiftyfive stays out.
        waitUntil("the profiles the new filter asks for", () -> shown(game).equals(Arrays.asList("thirty", "fifty")));
        // Applying the filter hides the panel as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void outOfSwipesShowsTheCountdown() throws Exception {
        // No swipes allowed and a 90-second period, so the countdown starts at about 00:01:30.
        server.setSwipeAllowance(0);
        server.setPeriodMillis(90 * 1000);
        signUp("unreached", "female", 40.01, -74.0);
        SwipegameFragment game = open(signUp("eager", "male", 40.0, -74.0));
        waitUntil("the countdown", () -> game.outOfSwipesLayout.getVisibility() == View.VISIBLE);

        TextView timer = game.getView().findViewById(R.id.timer_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the timer must read 00:01:2x or 00:01:3x, which allows for time spent
        // loading; the text is the failure message.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("00:01:[23]\\d"));
        assertEquals(View.GONE, game.swipeView.getVisibility());
    }

    @Test
    public void aTapOnTheFilterPanelKeepsItOpenAndATapBesideItClosesIt() throws Exception {
        signUp("nearby", "female", 40.01, -74.0);
        SwipegameFragment game = open(signUp("tapper", "male", 40.0, -74.0));
        waitUntil("the card", () -> shown(game).size() == 1);
        menu.getToolbar().getMenu().performIdentifierAction(R.id.action_filter, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View panel = game.getView().findViewById(R.id.filter);

        // A click on the panel itself must not close it; only a click on filter_background does.
        panel.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, panel.getVisibility());
        game.getView().findViewById(R.id.filter_background).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void cancellingTheFirstLikeBeforeTheNextPictureCameBringsTheCardBack() throws Exception {
        // Two cards kept from the last run, whose pictures are on a host that has not answered yet.
        try (java.net.ServerSocket slowHost = new java.net.ServerSocket(0)) {
            // ServerSocket(0) binds a free port but never accepts, so requests to it stay
            // unanswered while the block runs.
            keepTwoProfiles(".swipegameProfilesIds", slowHost.getLocalPort());
            SwipegameFragment game = open(signUp("undoer", "male", 40.0, -74.0));
            waitUntil("two cards", () -> shown(game).size() == 2);

            game.swipeView.swipeRight();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The negative button of the first-like question cancels the like; the card must
            // return to translation 0 and both kept cards must stay in the data set.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settle("the card back in place", () -> game.swipeView.getFirstCard().getTranslationX() == 0);
            assertEquals(Arrays.asList("kept1", "kept2"), shown(game));
        }
    }

    @Test
    public void aGalleryWithOnlyRejectedPicturesReportsItsPictureLoaded() {
        // The profile is parsed locally, with no server, and its only image has status -1.
        Profile profile = new com.google.gson.Gson().fromJson("{\"_id\":\"p1\",\"name\":\"rejected\",\"images\":"
                + "[{\"_id\":\"i1\",\"url\":\"http://localhost:18080/images/i1\",\"status\":-1}]}", Profile.class);
        com.obrora.scrollablegallery.ScrollableGalleryView gallery = new com.obrora.scrollablegallery.ScrollableGalleryView(context);
        // A one-element array, so that the lambda can set the flag.
        boolean[] loaded = new boolean[1];
        gallery.setOnPictureLoadedListener(() -> loaded[0] = true);
        gallery.setup(profile);
        // setup alone must call the listener, even though no picture is ever shown.
        assertTrue(loaded[0]);
    }
}
