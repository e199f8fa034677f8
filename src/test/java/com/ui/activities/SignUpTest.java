/*
 * Walks the sign-up screens in order: options, gender and orientation, location permission, then
 * name, email and age, then username and password. It checks which screen follows each step and
 * what reaches the server. Each helper fills one screen and clicks continue, and follow is given
 * that screen with the class expected next. So every step works on the screen the previous call
 * returned. Setup turns location services and the GPS provider on, and giveLocation is called
 * after the email step's continue to feed the fix that step waits for. The later tests start
 * single screens directly with a Profile extra to reach label handling, double clicks and gateway
 * errors.
 */
package com.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.facebook.AccessToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melranix.R;
import com.network.APIManager;
import com.testing.AppTestCase;
import com.zentera.Profile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up from the log-in options, with email and with Facebook, through to the main menu. */
public class SignUpTest extends AppTestCase {

    /**
     * Kept from setup so that giveLocation can inspect registered listeners and feed fixes through
     * the same shadow.
     */
    private LocationManager locationManager;

    @Before
    public void locationServicesOn() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both the global location switch and the GPS provider are turned on, so that a GPS fix
        // simulated later can reach the app's listeners.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void closePopup() {
        // Clicks the positive button on the newest alert and idles so its dismiss handling runs
        // before the next input.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Spinner selections are positions. In the first test, position 1 of each spinner is checked
     * on the server afterwards as gender female and orientation gay.
     */
    private static LocationRequestActivity choose(GenderActivity screen, int gender, int orientation) throws Exception {
        ((Spinner) screen.findViewById(R.id.gender_spinner)).setSelection(gender);
        ((Spinner) screen.findViewById(R.id.orientation_spinner)).setSelection(orientation);
        screen.findViewById(R.id.continue_button).performClick();
        return follow(screen, LocationRequestActivity.class);
    }

    /** Types name and email, picks the age in its dialog and taps continue. */
    private static void enter(EALActivity screen, String name, String email, int age) {
        ((EditText) screen.findViewById(R.id.name)).setText(name);
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        // The age field opens a picker dialog instead of taking typed text. The latest dialog is
        // that picker, and clicking done carries its value back to the screen, as the age of 30
        // read back from the server confirms.
        screen.findViewById(R.id.age).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.age_picker)).setValue(age);
        picker.findViewById(R.id.done).performClick();
        // Continue is clicked without waiting, so callers settle on a popup or on the next
        // activity themselves.
        screen.findViewById(R.id.continue_button).performClick();
    }

    /** The fix the location services give once the app asks for one. */
    private void giveLocation(double lat, double lon) throws Exception {
        // Waits until a listener is registered first, because a fix simulated before the app asks
        // for one has nobody to reach.
        waitUntil("a location request", () -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    private static void signUpAs(NUPActivity screen, String username, String password) {
        ((EditText) screen.findViewById(R.id.username)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // The tests read the length errors straight after this click with no wait, while server
        // refusals arrive later as popups.
        screen.findViewById(R.id.continue_button).performClick();
    }

    @Test
    public void signUpWithEmailRefusesWhatIsTakenOrAgainstTheRulesAndKeepsTheChoicesMade() throws Exception {
        signUp("taken", "male", 52.5, 13.4);
        LoginOptionsActivity options = start(LoginOptionsActivity.class, new Intent(context, LoginOptionsActivity.class));
        options.findViewById(R.id.sign_up_email_button).performClick();
        GenderActivity gender = follow(options, GenderActivity.class);

        LocationRequestActivity locationRequest = choose(gender, 0, 0);
        locationRequest.findViewById(R.id.continue_button).performClick();
        // The system's permission dialog opens, and the user grants what it asks for.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(locationRequest).getNextStartedActivity().getAction());
        // The request must include fine location. Whatever was asked for is granted, both on the
        // application shadow and through the result callback, as the system dialog would report
        // it.
        String[] asked = shadowOf(locationRequest).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(locationRequest.getApplication()).grantPermissions(asked);
        // Two grant results are passed, matching the two permissions the test assumes were
        // requested.
        locationRequest.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        EALActivity eal = follow(locationRequest, EALActivity.class);

        enter(eal, "Anna Lee", "taken@mail.com", 30);
        // The taken address is refused with a popup, and the screen stays on the email step.
        settle("the taken email refused", () -> eal.getString(R.string.email_already_in_use).equals(popupMessage()));
        closePopup();
        ((EditText) eal.findViewById(R.id.email)).setText("anna@mail.com");
        eal.findViewById(R.id.continue_button).performClick();
        // After a valid address the step waits for a location, so the fix is given here before the
        // username screen can follow.
        giveLocation(48.1, 11.6);
        follow(eal, NUPActivity.class);

        // Back to the first step to choose again, and on with the location found before.
        LocationRequestActivity held = choose(gender, 1, 1);
        // Continue is tapped again on the location screen reached by the second pass.
        held.findViewById(R.id.continue_button).performClick();
        // No new permission request is made, because the grant from the first pass still holds and
        // continue goes straight on.
        assertNull(shadowOf(held).getLastRequestedPermission());
        EALActivity again = follow(held, EALActivity.class);
        enter(again, "Anna Lee", "anna@mail.com", 30);
        NUPActivity nup = follow(again, NUPActivity.class);
        TextView message = (TextView) nup.findViewById(R.id.message_view);
        // The suggested username is the first name in lower case followed by the age, so a first
        // name of Anna at age 30 gives anna30.
        assertEquals("anna30", ((EditText) nup.findViewById(R.id.username)).getText().toString());

        // A 3-letter username is rejected as too short. The message appears at once, with no
        // server call awaited.
        signUpAs(nup, "ann", "Secret12");
        assertEquals(nup.getString(R.string.username_too_short), message.getText().toString());
        // A 7-character password is rejected as too short in the same immediate way.
        signUpAs(nup, "anna.lee", "Secret1");
        assertEquals(nup.getString(R.string.password_too_short), message.getText().toString());
        // Taken differs from the existing username only in case, and the server still refuses it.
        signUpAs(nup, "Taken", "Secret12");
        settle("the taken username refused", () -> nup.getString(R.string.username_already_in_use).equals(popupMessage()));
        closePopup();
        // The accepted username is logged in below as anna.lee, so the mixed-case entry is matched
        // in lower case.
        signUpAs(nup, "Anna.Lee", "Secret12");
        settle("the sign-up", () -> shadowOf(nup).peekNextStartedActivity() != null);
        follow(nup, MainMenuActivity.class);

        // Logging in directly reads back the stored profile, confirming that the choices from the
        // second pass over the gender screen are the ones kept.
        JsonObject profile = call("POST", "api/v1/auth/login", null, "{\"username\":\"anna.lee\",\"password\":\"Secret12\"}")
                .getAsJsonObject("data").getAsJsonObject("profile");
        assertEquals("female", profile.get("gender").getAsString());
        assertEquals("gay", profile.get("orientation").getAsString());
        assertEquals("Anna Lee", profile.get("name").getAsString());
        assertEquals(30, profile.get("age").getAsInt());
        assertEquals("anna@mail.com", profile.get("email").getAsString());
    }

    @Test
    public void continueWithFacebookSendsTheTokenWithTheSignUp() throws Exception {
        // Granting both permissions up front skips the system dialog, so continue on the location
        // screen leads straight to the email step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LoginOptionsActivity options = start(LoginOptionsActivity.class, new Intent(context, LoginOptionsActivity.class));
        // A one-element array lets the listener lambda record the sign-up body it sees.
        final JsonObject[] sent = new JsonObject[1];
        APIManager.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            // Only the queued event of the sign-up request is read. Its body is decoded as UTF-8
            // JSON so that the facebook field can be compared at the end.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("api/v1/auth/signup")) {
                try {
                    sent[0] = JsonParser.parseString(new String(request.getBody(), "UTF-8")).getAsJsonObject();
                } catch (Exception e) {
                    // Wrapping the checked exception lets it leave the listener, whose method
                    // declares none.
                    throw new IllegalStateException(e);
                }
            }
        });
        // The Facebook button leads into the same gender screen as the email sign-up.
        options.findViewById(R.id.facebook_button).performClick();
        GenderActivity gender = follow(options, GenderActivity.class);

        LocationRequestActivity locationRequest = choose(gender, 0, 0);
        locationRequest.findViewById(R.id.continue_button).performClick();
        EALActivity eal = follow(locationRequest, EALActivity.class);
        enter(eal, "Ben", "ben@mail.com", 40);
        giveLocation(48.1, 11.6);
        NUPActivity nup = follow(eal, NUPActivity.class);
        signUpAs(nup, "ben40", "Secret12");
        settle("the sign-up", () -> shadowOf(nup).peekNextStartedActivity() != null);
        follow(nup, MainMenuActivity.class);

        // The sign-up body must carry, under facebook, the access token the Facebook SDK holds
        // after the button's log-in.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), sent[0].get("facebook").getAsString());
    }

    @Test
    public void aSignUpUnderAnotherLabelOpensTheServersPageInTheWebView() throws Exception {
        // With the server given another label, the sign-up ends in a page on the server instead of
        // the main menu.
        server.setLabel("partner");
        Profile profile = new Profile();
        profile.setEmail("cleo@mail.com");
        profile.setAge(25);
        profile.setName("Cleo");
        profile.setOrientation("straight");
        // The username screen is started alone, with a ready profile under the extra key it reads,
        // skipping the earlier screens.
        NUPActivity nup = start(NUPActivity.class, new Intent(context, NUPActivity.class).putExtra(".myUserProfileExtra", profile));
        signUpAs(nup, "cleo25", "Secret12");
        settle("the sign-up", () -> shadowOf(nup).peekNextStartedActivity() != null);
        WebViewActivity web = follow(nup, WebViewActivity.class);

        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The register page is on the local test server. Requesting it must answer 200, which
        // shows that the web view was pointed at a page that exists.
        assertEquals("http://localhost:18080/register", url);
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void onlyTheMissingLocationPermissionIsAskedFor() throws Exception {
        // With coarse location already granted, the request must list fine location and nothing
        // else.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationRequestActivity locationRequest = start(LocationRequestActivity.class, new Intent(context, LocationRequestActivity.class));
        locationRequest.findViewById(R.id.continue_button).performClick();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(locationRequest).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void continueIsTakenOnceDuringTheLabelCallAndAgainAfterAnInterruptedPermissionRequest() throws Exception {
        // A fresh Profile is enough to start the email screen on its own.
        EALActivity eal = start(EALActivity.class, new Intent(context, EALActivity.class).putExtra(".myUserProfileExtra", new Profile()));
        enter(eal, "Dora", "dora@mail.com", 28);
        // With no permissions granted, continuing starts the system's permission screen.
        waitUntil("the permission dialog", () -> shadowOf(eal).getNextStartedActivity() != null);
        // Empty arrays mimic a request cut off before the user chose. The negative button then
        // dismisses the follow-up alert.
        eal.onRequestPermissionsResult(1000, new String[0], new int[0]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Once permissions are granted, a new continue must ask for the location again instead of
        // staying stuck after the interrupted request.
        shadowOf(eal.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        eal.findViewById(R.id.continue_button).performClick();
        final int[] labelCalls = {0};
        // The counter is attached only now, so the earlier attempts are not counted.
        APIManager.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("api/v1/auth/label")) {
                labelCalls[0]++;
            }
        });
        giveLocation(48.1, 11.6);
        // The server answers nothing while the test holds it, so the label call is still running.
        synchronized (server) {
            // Inside the lock the label request stays pending, so a second continue must not queue
            // another one, and the count stays at 1.
            idle();
            eal.findViewById(R.id.continue_button).performClick();
        }
        assertEquals(1, labelCalls[0]);
        // Once the lock is released, the single label call completes and the username screen still
        // follows.
        follow(eal, NUPActivity.class);
    }

    @Test
    public void anErrorPageInsteadOfTheServersAnswerShowsTheGenericError() throws Exception {
        EALActivity eal = start(EALActivity.class, new Intent(context, EALActivity.class).putExtra(".myUserProfileExtra", new Profile()));
        // On the email step, the gateway page in place of the check answer is reported as
        // something_went_wrong, unlike the generic_server_error of the later steps.
        behindGateway("/api/v1/auth/check");
        enter(eal, "Dora", "dora@mail.com", 28);
        settle("the email step's error", () -> eal.getString(R.string.something_went_wrong).equals(popupMessage()));

        Profile profile = new Profile();
        profile.setEmail("dora@mail.com");
        NUPActivity nup = start(NUPActivity.class, new Intent(context, NUPActivity.class).putExtra(".myUserProfileExtra", profile));
        // The check path is put behind the gateway again for the newly started username screen,
        // whose username check uses it.
        behindGateway("/api/v1/auth/check");
        signUpAs(nup, "dora28", "Secret12");
        settle("the username check's error", () -> nup.getString(R.string.generic_server_error).equals(popupMessage()));
        closePopup();
        // Now the sign-up call itself gets the gateway page, and it too must show the generic
        // server error.
        behindGateway("/api/v1/auth/signup");
        signUpAs(nup, "dora28", "Secret12");
        settle("the sign-up's error", () -> nup.getString(R.string.generic_server_error).equals(popupMessage()));
    }
}
