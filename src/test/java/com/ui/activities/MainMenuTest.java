/*
 * Checks the main menu after a logged-in start: which fragment each tab shows, that a location fix
 * received while resumed changes the distance the server reports to another user, and how the
 * splash screen routes notification extras. assertShows is the shared check. It reads the tab
 * layout's selection and the tab stacker's top fragment once the looper is idle.
 * openFromNotification builds the push intent the splash screen receives and follows it to the
 * menu, so the notification tests all start from the same path.
 */
package com.ui.activities;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.grid.DiscoveryFragment;
import com.melranix.R;
import com.testing.AppTestCase;
import com.ui.fragments.ChatFragment;
import com.ui.fragments.ConversationsFragment;
import com.ui.fragments.ProfileFragment;
import com.ui.fragments.SwipegameFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu: its tabs, the location sent on resume, and the notification extras. */
public class MainMenuTest extends AppTestCase {

    /**
     * Idles first so pending fragment transactions from a tab switch have run. The selected tab,
     * the top fragment's type, and the fact that its view is really shown on screen must then all
     * agree.
     */
    private static void assertShows(MainMenuActivity menu, int tab, Class<? extends Fragment> type) {
        idle();
        Fragment top = menu.tabStacker.getCurrentTopFragment();
        assertEquals(tab, menu.mainTabs.getSelectedTabPosition());
        assertTrue(type.getSimpleName() + " on top, was " + top, type.isInstance(top));
        assertTrue(top.isVisible() && top.getView().isShown());
    }

    @Test
    public void eachTabShowsItsRootFragment() throws Exception {
        logInApp(signUp("tabuser", "male", 40.0, -74.0));
        MainMenuActivity menu = start(MainMenuActivity.class, new Intent(context, MainMenuActivity.class));
        assertShows(menu, MainMenuActivity.SWIPEGAME_TAB_POSITION, SwipegameFragment.class);

        menu.mainTabs.getTabAt(MainMenuActivity.PROFILE_TAB_POSITION).select();
        assertShows(menu, MainMenuActivity.PROFILE_TAB_POSITION, ProfileFragment.class);
        // The profile header joins the username and the age, here giving tabuser, 30. No age is
        // passed to signUp, so 30 is the age the account was created with.
        assertEquals("tabuser, 30", ((TextView) menu.findViewById(R.id.user_info)).getText().toString());
        menu.mainTabs.getTabAt(MainMenuActivity.DISCOVERY_TAB_POSITION).select();
        assertShows(menu, MainMenuActivity.DISCOVERY_TAB_POSITION, DiscoveryFragment.class);
        menu.mainTabs.getTabAt(MainMenuActivity.CHAT_TAB_POSITION).select();
        assertShows(menu, MainMenuActivity.CHAT_TAB_POSITION, ConversationsFragment.class);
        menu.mainTabs.getTabAt(MainMenuActivity.SWIPEGAME_TAB_POSITION).select();
        // Returning to the first tab checks that the swipe game's root is shown again after other
        // tabs have been on top.
        assertShows(menu, MainMenuActivity.SWIPEGAME_TAB_POSITION, SwipegameFragment.class);
    }

    @Test
    public void aLocationFixOnResumeReachesTheServer() throws Exception {
        Account me = signUp("mover", "male", 10.0, 10.0);
        Account other = signUp("stayer", "female", 40.0, -74.0);
        logInApp(me);
        // Both location permissions are granted and GPS is enabled before the activity starts, so
        // the location work done when the activity resumes has a provider and no permission
        // prompt.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start(MainMenuActivity.class, new Intent(context, MainMenuActivity.class));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is 0.01 degree north of the other account at 40.0, -74.0. This account was
        // signed up at 10.0, 10.0, so a distance under 1 can only come from this new fix.
        fix.setLatitude(40.01);
        fix.setLongitude(-74.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // Polls the other account's view of this profile, with the distance included, until the
        // distance drops below 1. This shows the app sent the fix to the server.
        waitUntil("the other user to see me near", () -> call("GET", "api/v1/profiles/" + me.id() + "?with[0]=distance",
                other.token, null).getAsJsonObject("data").getAsJsonObject("profile").get("distance").getAsDouble() < 1);
    }

    private MainMenuActivity openFromNotification(Account me, String type, String otherId) throws Exception {
        logInApp(me);
        // The type appears twice, as the url's host and as the type extra, and the other profile
        // is passed as the profileId query parameter.
        Intent push = new Intent(context, SplashScreenActivity.class)
                .putExtra("url", "hookupscity://" + type + "?profileId=" + otherId).putExtra("type", type);
        return follow(start(SplashScreenActivity.class, push), MainMenuActivity.class);
    }

    @Test
    public void aMatchNotificationOpensTheProfileOnTheChatTab() throws Exception {
        Account other = signUp("matchee", "female", 40.0, -74.0);
        MainMenuActivity menu = openFromNotification(signUp("matcher", "male", 40.0, -74.0), "match", other.id());
        // A match notification puts the other profile on top of the chat tab, not the profile tab.
        assertShows(menu, MainMenuActivity.CHAT_TAB_POSITION, ProfileFragment.class);
        // The shown profile's header fills in only after it loads, so this waits for the other
        // account's name and age.
        waitUntil("the profile to load", () -> "matchee, 30".equals(((TextView) menu.tabStacker.getCurrentTopFragment()
                .getView().findViewById(R.id.user_info)).getText().toString()));
    }

    @Test
    public void aMessageNotificationOpensTheChatOnTheChatTab() throws Exception {
        Account other = signUp("writer", "female", 40.0, -74.0);
        MainMenuActivity menu = openFromNotification(signUp("reader", "male", 40.0, -74.0), "message", other.id());
        // The chat fragment can be pushed after the menu appears, so the test waits for it before
        // the stricter visibility check.
        waitUntil("the chat to open", () -> menu.tabStacker.getCurrentTopFragment() instanceof ChatFragment);
        assertShows(menu, MainMenuActivity.CHAT_TAB_POSITION, ChatFragment.class);
        // The chat header shows the other account's username.
        assertEquals("writer", ((TextView) menu.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void aNotificationWithoutAProfileIdOpensTheChatTabAndOneWithAnUnreadableUrlStartsAsUsual() throws Exception {
        logInApp(signUp("plainer", "male", 40.0, -74.0));
        Intent push = new Intent(context, SplashScreenActivity.class).putExtra("url", "hookupscity://match").putExtra("type", "match");
        MainMenuActivity menu = follow(start(SplashScreenActivity.class, push), MainMenuActivity.class);
        // Without a profileId, the menu lands on the chat tab's conversation list.
        assertShows(menu, MainMenuActivity.CHAT_TAB_POSITION, ConversationsFragment.class);

        // Here the url extra is put as a Uri object, not a String. The test expects the splash
        // screen to go on as on a normal start, which reaches the log-in options screen.
        Intent odd = new Intent(context, SplashScreenActivity.class).putExtra("url", Uri.parse("hookupscity://match")).putExtra("type", "match");
        follow(start(SplashScreenActivity.class, odd), LoginOptionsActivity.class);
    }
}
