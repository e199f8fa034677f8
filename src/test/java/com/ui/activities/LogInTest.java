/*
 * Drives the log-in options screen through Robolectric against the test server. It covers a wrong
 * then a right password, a relaunch that has only the saved session, the forgot-password flow for
 * an unknown and a known address, and a gateway error page in place of the log-in answer. Each
 * test signs up any accounts it needs on the server first. It then types into the screen's fields
 * and clicks its buttons, and waits on either the popup's message or the next started activity
 * before asserting.
 */
package com.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.melranix.R;
import com.network.APIManager;
import com.syvitra.AppUserManager;
import com.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log-in, the saved session and the password reset, from the log-in options screen. */
public class LogInTest extends AppTestCase {

    @Test
    public void logInShowsTheServersRefusalThenOpensTheMainMenuAndIsKept() throws Exception {
        Account bob = signUp("bobby", "male", 52.5, 13.4);
        LoginOptionsActivity options = start(LoginOptionsActivity.class, new Intent(context, LoginOptionsActivity.class));
        ((EditText) options.findViewById(R.id.login_input)).setText("bobby@mail.com");
        ((EditText) options.findViewById(R.id.login_password)).setText("Wrong123");
        options.findViewById(R.id.login_button).performClick();
        // The wrong password must produce a popup whose message is exactly the server's refusal
        // text, and the options screen stays open for a second try.
        settle("the refusal", () -> "Wrong password".equals(popupMessage()));

        // The refusal is dismissed before retrying, so the next attempt starts with no popup
        // showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) options.findViewById(R.id.login_password)).setText("Secret12");
        options.findViewById(R.id.login_button).performClick();
        settle("the main menu", () -> shadowOf(options).peekNextStartedActivity() != null);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        // Updating the own profile with the token the app now holds shows that the session is live
        // and belongs to the signed-up account, not merely that the next screen opened.
        JsonObject session = call("PUT", "api/v1/me", APIManager.getInstance().getToken(), "{\"profile\":{}}");
        assertEquals(bob.id(), session.getAsJsonObject("data").getAsJsonObject("profile").get("_id").getAsString());

        // The app is started again: only what it saved remains, and the log-in screen is skipped.
        AppUserManager.getInstance().setProfile(context, null);
        LoginOptionsActivity again = start(LoginOptionsActivity.class, new Intent(context, LoginOptionsActivity.class));
        // A relaunched options screen that is already finishing and has started the main menu
        // shows that the saved log-in was found without typing anything.
        assertTrue(again.isFinishing());
        assertEquals(MainMenuActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordTellsAnUnknownEmailAndResetsAKnownOne() throws Exception {
        signUp("carol", "female", 52.5, 13.4);
        LoginOptionsActivity options = start(LoginOptionsActivity.class, new Intent(context, LoginOptionsActivity.class));
        options.findViewById(R.id.forgot_password).performClick();
        ForgotPasswordActivity forgot = follow(options, ForgotPasswordActivity.class);

        ((EditText) forgot.findViewById(R.id.email)).setText("nobody@mail.com");
        forgot.findViewById(R.id.send_button).performClick();
        // An address with no account must be answered with the no-email message, not the reset
        // one.
        settle("the unknown email's message", () -> forgot.getString(R.string.no_email_message).equals(popupMessage()));

        // Closing the unknown-address popup first lets the next check wait for the reset message
        // alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) forgot.findViewById(R.id.email)).setText("carol@mail.com");
        forgot.findViewById(R.id.send_button).performClick();
        settle("the reset popup", () -> forgot.getString(R.string.password_reset_message).equals(popupMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the OK click's handling run before checking that the reset screen closes
        // itself.
        idle();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void anErrorPageInsteadOfTheServersAnswerShowsTheGenericError() throws Exception {
        LoginOptionsActivity options = start(LoginOptionsActivity.class, new Intent(context, LoginOptionsActivity.class));
        // The log-in path is put behind the gateway page after the screen has started, so it is
        // the button's request that meets it. The expected text is the generic server error, not
        // anything read from the page.
        behindGateway("/api/v1/auth/login");
        ((EditText) options.findViewById(R.id.login_input)).setText("bobby@mail.com");
        ((EditText) options.findViewById(R.id.login_password)).setText("Secret12");
        options.findViewById(R.id.login_button).performClick();
        settle("the error", () -> options.getString(R.string.generic_server_error).equals(popupMessage()));
    }
}
