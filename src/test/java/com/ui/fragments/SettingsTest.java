/*
 * Opens the settings screen of a freshly signed-up account through the profile tab's top-right
 * icon and checks each setting against the server: the terms page, password change, logout and
 * account deletion. logIn and errorCode read the server's answers, with an answer that has no
 * error object counted as 200. press taps a button of the latest alert dialog, so the order of
 * presses must follow the order in which the screens raise their dialogs. follow returns the
 * activity that a tap started.
 */
package com.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melranix.R;
import com.testing.AppTestCase;
import com.ui.activities.ChangePasswordActivity;
import com.ui.activities.LoginOptionsActivity;
import com.ui.activities.MainMenuActivity;
import com.ui.activities.TOSActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, opened from the profile tab: terms, change password, log out, delete the account. */
public class SettingsTest extends AppTestCase {

    private Account me;
    private MainMenuActivity main;

    /**
     * Asserts that SettingsFragment is on top, so a test fails here if the icon led anywhere else.
     */
    private void openSettings() throws Exception {
        me = signUp("carol12", "female", 40.7, -74.0);
        logInApp(me);
        main = start(MainMenuActivity.class, new Intent(context, MainMenuActivity.class));
        main.mainTabs.getTabAt(MainMenuActivity.PROFILE_TAB_POSITION).select();
        idle();
        main.tabStacker.getCurrentTopFragment().getView().findViewById(R.id.top_right_icon).performClick();
        idle();
        assertTrue(main.tabStacker.getCurrentTopFragment() instanceof SettingsFragment);
    }

    private JsonObject logIn(String password) throws Exception {
        // The JSON body is built by concatenation with openSettings' fixed username, and the
        // password is inserted as given.
        return call("POST", "api/v1/auth/login", null, "{\"username\":\"carol12\",\"password\":\"" + password + "\"}");
    }

    private static int errorCode(JsonObject answer) {
        JsonObject data = answer.getAsJsonObject("data");
        // Returns the error's code when there is one, for example 403 for a refused login, and 200
        // otherwise.
        return data.has("error") ? data.getAsJsonObject("error").get("code").getAsInt() : 200;
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void termsOpenTheTermsPage() throws Exception {
        openSettings();
        main.findViewById(R.id.tos).performClick();
        TOSActivity tos = follow(main, TOSActivity.class);
        assertEquals(context.getString(R.string.tos_url), shadowOf((WebView) tos.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void changePasswordRefusesAWrongOldOneAndTakesTheRightOne() throws Exception {
        openSettings();
        main.findViewById(R.id.change_password).performClick();
        ChangePasswordActivity change = follow(main, ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.password)).setText("Newpass34");
        ((EditText) change.findViewById(R.id.retype_password)).setText("Newpass34");

        ((EditText) change.findViewById(R.id.old_password)).setText("Wrong999");
        change.findViewById(R.id.set_button).performClick();
        settle("the refusal", () -> {
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            return popup != null && popup.isShowing() && context.getString(R.string.old_password_incorrect)
                    .equals(((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        });
        press(DialogInterface.BUTTON_POSITIVE);
        // A refused change must leave the new password unusable, so a login with it still gets
        // 403.
        assertEquals(403, errorCode(logIn("Newpass34")));

        ((EditText) change.findViewById(R.id.old_password)).setText("Secret12");
        change.findViewById(R.id.set_button).performClick();
        settle("the change confirmed", () -> {
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            // No null check here, because a popup was already found while waiting for the refusal.
            return popup.isShowing() && context.getString(R.string.password_changed_message)
                    .equals(((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        });
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());
        // The activity closes after the confirmation, and the new password now logs in.
        assertEquals(200, errorCode(logIn("Newpass34")));
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        openSettings();
        main.findViewById(R.id.logout).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        follow(main, LoginOptionsActivity.class);
        // The server must now refuse the old token with 401.
        waitUntil("the session ended on the server", () -> errorCode(call("GET", "api/v1/me/profile/relations", me.token, null)) == 401);
    }

    @Test
    public void deleteAccountRemovesItFromTheServer() throws Exception {
        openSettings();
        main.findViewById(R.id.delete_account).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE); // the second confirmation
        follow(main, LoginOptionsActivity.class);
        // A login with the old password gets 404 because the account is gone.
        assertEquals(404, errorCode(logIn("Secret12")));
    }

    @Test
    public void leavingSettingsBeforeTheDeleteIsAnsweredStillLogsOut() throws Exception {
        openSettings();
        main.findViewById(R.id.delete_account).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Holding the server's lock keeps it from answering the delete until this block ends, so
        // the back press and the return to the profile happen before the answer arrives.
        synchronized (server) { // the server answers once settings are left
            press(DialogInterface.BUTTON_POSITIVE);
            main.onBackPressed();
            waitUntil("the profile", () -> main.tabStacker.getCurrentTopFragment() instanceof ProfileFragment);
        }
        follow(main, LoginOptionsActivity.class);
        assertEquals(404, errorCode(logIn("Secret12")));
    }
}
