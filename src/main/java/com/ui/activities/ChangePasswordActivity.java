/*
 * Changes the account password. A click on the button checks the new password locally, then a
 * transition shrinks the button, and the request is sent only when that transition ends. The flow
 * is a cycle: startLoadingAnimation disables the button and, at the end of the transition, shows
 * the spinner and calls changePassword; each server answer and the no-internet event call
 * stopLoadingAnimation to restore the button. Errors show inline on the material onboarding layout
 * and in popups otherwise.
 */
package com.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melranix.R;
import com.syvitra.GlobalDataManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.NoInternetEvent;
import com.utils.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity for changing the account's password.
 */
public class ChangePasswordActivity extends BaseActivity {

    /**
     * Input wrappers that show inline errors in the material flow; clearErrorMessages turns their
     * errors off before each check.
     */
    TextInputLayout oldPasswordLayout;
    TextInputLayout newPasswordLayout;
    TextInputLayout retypePasswordLayout;
    EditText oldPassword;
    EditText password;
    EditText retypePassword;
    TextView title;
    Button set;
    /**
     * Shown only after the shrink transition ends, and hidden again by stopLoadingAnimation.
     */
    ProgressBar loadingProgress;
    /**
     * Scene root for both transitions, so the button's width change inside it is animated.
     */
    FrameLayout buttonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is chosen by the same flag that later chooses inline errors or popups;
        // inflate looks up the same ids in both layouts, so each layout must contain them.
        super.onCreate(savedInstanceState);
        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            setContentView(R.layout.activity_change_password_alt);
        } else {
            setContentView(R.layout.activity_change_password);
        }
        inflate();
        setupUi();
    }

    /**
     * Inflates all UI elements
     */
    private void inflate() {
        title = (TextView) findViewById(com.grid.R.id.title);
        oldPassword = (EditText) findViewById(R.id.old_password);
        password = (EditText) findViewById(R.id.password);
        retypePassword = (EditText) findViewById(R.id.retype_password);
        oldPasswordLayout = (TextInputLayout) findViewById(R.id.old_password_input_layout);
        newPasswordLayout = (TextInputLayout) findViewById(R.id.new_password_input_layout);
        retypePasswordLayout = (TextInputLayout) findViewById(R.id.retype_password_input_layout);
        set = (Button) findViewById(R.id.set_button);
        buttonLayout = (FrameLayout) findViewById(R.id.button_layout);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_indicator);
    }

    /**
     * Sets up the activity's UI
     */
    private void setupUi() {
        // The new password is checked before it is compared with the retyped one, so a weak
        // password is reported even when the two differ. The old password is not checked here; a
        // 403 answer from the server reports it.
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors are cleared first so that only the problems from this click are shown.
                clearErrorMessages();
                // 8 to 16 characters with at least one lowercase letter, one uppercase letter and one digit
                if (!Utils.isMatch(password.getText().toString(), "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[A-Za-z\\d!@#$%^&*]{8,16}")) {
                    // Reached when the pattern fails. For example, abcdefg1 lacks an uppercase
                    // letter and Abc1 is shorter than eight characters, while Abcdefg1 satisfies
                    // every lookahead and the length, and only letters, digits and !@#$%^&* are
                    // allowed.
                    if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                        newPasswordLayout.setError(Utils.getErrorMessageForPassword(getBaseContext(), password.getText().toString()));
                    } else {
                        Utils.showInfoPopup(ChangePasswordActivity.this, getString(R.string.error), Utils.getErrorMessageForPassword(getBaseContext(), password.getText().toString()), getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else if (password.getText().toString().equals(retypePassword.getText().toString())) {
                    // Both checks passed; the request itself starts only when the loading
                    // transition ends.
                    startLoadingAnimation();
                } else {
                    if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                        retypePasswordLayout.setError(getString(R.string.passwords_not_matching_message));
                    } else {
                        Utils.showInfoPopup(ChangePasswordActivity.this, getString(R.string.error), getString(R.string.passwords_not_matching_message), getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Clear displayed error messages.
     */
    private void clearErrorMessages() {
        // setErrorEnabled(false) removes the message and its space; a later setError with a
        // non-empty message turns errors on again.
        oldPasswordLayout.setErrorEnabled(false);
        newPasswordLayout.setErrorEnabled(false);
        retypePasswordLayout.setErrorEnabled(false);
    }

    /**
     * Hides the keyboard.
     */
    private void hideKeyboard() {
        // Any view's window token works here; password is used because all the fields share the
        // window.
        if (password != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }
    }

    /**
     * Hides the "change password" button and displays a loading indicator.
     */
    private void startLoadingAnimation() {
        hideKeyboard();
        // Disabled until stopLoadingAnimation(), so a second tap starts no second request.
        set.setEnabled(false);

        // beginDelayedTransition records the current state, so the size and text changes made
        // after it are animated inside buttonLayout.
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // The spinner and the request wait until the shrink has finished.
                loadingProgress.setVisibility(View.VISIBLE);
                changePassword();
            }
        });

        TransitionManager.beginDelayedTransition(buttonLayout, transition);

        // Setting the width to the height makes the button square, and the text is cleared, which
        // leaves room for the spinner.
        ViewGroup.LayoutParams params = set.getLayoutParams();
        params.width = params.height;
        set.setLayoutParams(params);
        set.setText("");
    }

    /**
     * Removes the loading indicator and displays the "change password" button.
     */
    private void stopLoadingAnimation() {
        // The text comes back only at the end of the transition, so it is not drawn while the
        // button is still square; the spinner hides at once and the button can be tapped again
        // right away.
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                set.setText(R.string.change_password);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams params = set.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        set.setLayoutParams(params);
        set.setEnabled(true);

        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Calls the API in order to change the account's password.
     */
    private void changePassword() {
        // The new password goes under "password" and the current one under "previous", sent as the
        // body of a PUT.
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", password.getText().toString());
        params.put("previous", oldPassword.getText().toString());

        APIRequest changePasswordRequest = new APIRequest(Request.Method.PUT, "api/v1/me/password", params, true);
        changePasswordRequest.run(getBaseContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                // On success the activity closes only when the user confirms the popup.
                stopLoadingAnimation();
                Utils.showInfoPopup(ChangePasswordActivity.this, getString(R.string.password_changed_title), getString(R.string.password_changed_message), getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ChangePasswordActivity.this.finish();
                    }
                });
            }

            @Override
            public void onFailed(VolleyError error) {
                stopLoadingAnimation();
                // A 403 status is read as a wrong old password; any other failure, including one
                // without a network response, gets the generic popup.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 403) {
                    Utils.showInfoPopup(ChangePasswordActivity.this, getString(R.string.error), getString(R.string.old_password_incorrect), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    Utils.showGenericServerErrorPopup(ChangePasswordActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The retry reruns the whole transition and request with the fields'
                            // current text, without going through the click handler's checks.
                            startLoadingAnimation();
                        }
                    });
                }
            }
        });
    }

    /**
     * Delivered on the main thread while the activity is started; it restores the button so the
     * user can tap again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent noInternetEvent) {
        Utils.showNoInternetPopup(this, getString(R.string.ok), null);
        stopLoadingAnimation();
    }

}
