/*
 * Collects the username and password that finish sign-up for a Profile handed in by the previous
 * screen, then registers the account with the server. Input is checked when Continue is pressed
 * and, in the material onboarding flow, also live after a two-second pause in typing. A valid
 * Continue press collapses the button into a spinner. The username check runs only when that
 * transition ends, and only its success starts the signup request, so the two calls are strictly
 * ordered. The loading flag blocks repeat presses until stopLoadingAnimation clears it, which
 * happens after either request fails, after signup succeeds, and on a no-internet event.
 */
package com.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.analytics.AnalyticsWrapper;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.zenmenia.network.ErrorData;
import com.zenmenia.network.LabelData;
import com.obvara.KeyboardHideEvent;
import com.obvara.KeyboardShowEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melranix.R;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.network.APIManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.NoInternetEvent;
import com.network.TypedAPIRequestListener;
import com.velnevo.SharedPreferencesHelper;
import com.zentera.Profile;
import com.utils.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NUPActivity extends BaseActivity {

    TextView messageView;
    AppCompatEditText usernameInput;
    AppCompatEditText passwordInput;
    TextInputLayout usernameInputLayout;
    TextInputLayout passwordInputLayout;
    Button continueButton;
    FrameLayout buttonLayout;
    ProgressBar loadingProgress;
    TextView tosText;

    /**
     * Replaced in onCreate by the Profile passed as the .myUserProfileExtra extra. Its email, age,
     * name, orientation and optional Facebook token feed the default username and the signup body.
     */
    Profile profile = new Profile();

    /**
     * True from a valid Continue press until stopLoadingAnimation. While it is set, further
     * presses are ignored, so only one check-then-signup chain runs at a time.
     */
    Boolean loading = false;

    /**
     * Debounce timers for the live checks. Each edit cancels and replaces the field's timer, and
     * onStop cancels both.
     */
    CountDownTimer usernameTimer;
    CountDownTimer passwordTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profile = (Profile) getIntent().getSerializableExtra(".myUserProfileExtra");

        // The flag picks between two layouts; inflate looks up the same view ids whichever one was
        // set.
        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            setContentView(R.layout.activity_register_username_alt);
        } else {
            setContentView(R.layout.activity_register_username);
        }

        attachKeyboardListeners();

        inflate();
        setupUi();
    }

    private void inflate() {
        messageView = (TextView) findViewById(R.id.message_view);
        usernameInput = (AppCompatEditText) findViewById(R.id.username);
        passwordInput = (AppCompatEditText) findViewById(R.id.password);
        usernameInputLayout = (TextInputLayout) findViewById(R.id.username_input_layout);
        passwordInputLayout = (TextInputLayout) findViewById(R.id.password_input_layout);
        continueButton = (Button) findViewById(R.id.continue_button);
        buttonLayout = (FrameLayout) findViewById(R.id.button_layout);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_indicator);
        tosText = (TextView) findViewById(R.id.tos_text);
    }

    /**
     * Pre-fills the username with the email's part before the first @ followed by the age, so
     * local part jdoe and age 30 give jdoe30. It then adds live validation in the material flow,
     * hooks Continue to validation and the loading chain, and renders the terms text as a link to
     * TOSActivity.
     */
    @SuppressWarnings("deprecation")
    private void setupUi() {
        //Alternative flow code
        usernameInput.setText(profile.getEmail().substring(0, profile.getEmail().indexOf("@")) + profile.getAge()); //Set default username
        // Live checks exist only in the material flow; the other flow validates only when Continue
        // is pressed.
        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            usernameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Restarting the timer on every edit means the check runs once, 2 seconds
                    // after the last change. Typing at 0 s and again at 1.5 s gives a single check
                    // at 3.5 s.
                    if (usernameTimer != null) {
                        usernameTimer.cancel();
                    }
                    usernameTimer = new CountDownTimer(2000, 2000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            //Do nothing here
                        }

                        @Override
                        public void onFinish() {
                            // Same rule as checkInput: after trimming, 5 to 20 characters from
                            // letters, digits and the listed punctuation. A pass clears the error
                            // and shows a check mark at the field's end.
                            if (Utils.isMatch(usernameInput.getText().toString().trim(), "^[a-zA-Z0-9-_.]{5,20}$")) {
                                usernameInputLayout.setErrorEnabled(false);
                                usernameInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getBaseContext(), R.drawable.check_2), null);
                            } else {
                                // setErrorMessage also removes any check mark left from an earlier
                                // pass.
                                setErrorMessage(Utils.getErrorMessageForUsername(getBaseContext(), usernameInput.getText().toString().trim()), usernameInputLayout);
                            }
                        }
                    };
                    usernameTimer.start();

                }
            });
            passwordInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (passwordTimer != null) {
                        passwordTimer.cancel();
                    }
                    passwordTimer = new CountDownTimer(2000, 2000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            //Do nothing here
                        }

                        @Override
                        public void onFinish() {
                            // Needs at least one lowercase letter, one uppercase letter and one
                            // digit, in a run of 8 to 16 characters from letters, digits and
                            // !@#$%^&*.
                            if (Utils.isMatch(passwordInput.getText().toString().trim(), "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[A-Za-z\\d!@#$%^&*]{8,16}")) {
                                passwordInputLayout.setErrorEnabled(false);
                                passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getBaseContext(), R.drawable.check_2), null);
                            } else {
                                setErrorMessage(Utils.getErrorMessageForPassword(getBaseContext(), passwordInput.getText().toString().trim()), passwordInputLayout);
                            }
                        }
                    };
                    passwordTimer.start();
                }
            });
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation comes before the loading guard, so a press during loading still
                // refreshes field errors but starts nothing.
                if (!checkInput()) {
                    return;
                }
                if (loading) {
                    return;
                }

                hideKeyboard();
                loading = true;
                // The username is stored on the profile trimmed, and both requests read it back
                // lowercased.
                profile.setUsername(usernameInput.getText().toString().trim());
                // The network calls start from the transition's end listener, not here.
                startLoadingAnimation();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The fromHtml overload with flags exists only on API 24 and later, where 0 selects
            // the legacy mode; older versions use the one-argument form. In both branches tos_url
            // is formatted into tos_message.
            tosText.setText(Html.fromHtml(String.format(getString(R.string.tos_message), getString(R.string.tos_url)), 0));
        } else {
            tosText.setText(Html.fromHtml(String.format(getString(R.string.tos_message), getString(R.string.tos_url))));
        }
        tosText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No URL extra is passed, so TOSActivity falls back to tos_url.
                Intent intent = new Intent(getBaseContext(), TOSActivity.class);
                startActivity(intent);
            }
        });
    }

    private void hideKeyboard() {
        // The window token belongs to the whole window, so the keyboard closes whichever field has
        // focus.
        if (usernameInput != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
        }
    }

    /**
     * Marks the session logged in and opens the main menu. NEW_TASK with CLEAR_TASK drops this
     * activity and the rest of the onboarding stack, so Back does not return here.
     */
    private void advance() {
        AnalyticsWrapper.sendEvent("BOARDING::UsernamePassword::SignUp", "BOARDING::UsernamePassword::SignUp", null);


        SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);

        Utils.getGlobalSettings(getApplicationContext(), 0);
        Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Opens WebViewActivity on the given address, passed under .webviewUrlExtra.
     */
    private void startWebview(String url) {
        Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
        intent.putExtra(".webviewUrlExtra", url);
        startActivity(intent);
    }

    /**
     * beginDelayedTransition must run before the layout change so the transition records the
     * starting size. Setting the width to the height then shrinks the button, animated, to a
     * square as tall as itself, with its label cleared.
     */
    private void startLoadingAnimation() {
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // The spinner appears and the request begins only once the button has finished
                // shrinking.
                loadingProgress.setVisibility(View.VISIBLE);
                runUsernameCheckRequest();
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, autoTransition);
        ViewGroup.LayoutParams layoutParams = continueButton.getLayoutParams();
        layoutParams.width = layoutParams.height;
        continueButton.setLayoutParams(layoutParams);
        continueButton.setText("");
    }

    /**
     * Reverses startLoadingAnimation. The button widens back to full width under a transition, the
     * spinner hides at once, and the label returns only when the widening ends. Clearing loading
     * here re-enables Continue.
     */
    private void stopLoadingAnimation() {
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                continueButton.setText(R.string.signup);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, autoTransition);
        ViewGroup.LayoutParams layoutParams = continueButton.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        continueButton.setLayoutParams(layoutParams);
        loadingProgress.setVisibility(View.GONE);
        loading = false;
    }


    /*
    NETWORKING
     */

    private void runUsernameCheckRequest() {
        Map<String, Object> paramsMap = new HashMap<>();

        // Lowercased here and in runSignupRequest, so both calls send the same value.
        paramsMap.put("username", profile.getUsername().toLowerCase());


        APIRequest apiRequest = new APIRequest(Request.Method.POST, "api/v1/auth/check", paramsMap, true);
        apiRequest.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<LabelData> response) {
                // The response body is not read; any success moves on to the signup call with the
                // spinner still running.
                runSignupRequest();
            }

            @Override
            public void onFailed(VolleyError error) {
                // Undoing the loading state first lets the user edit the fields and press Continue
                // again after the popup.
                stopLoadingAnimation();
                String message = getResources().getString(R.string.generic_server_error);
                // With no response body, as after a timeout or a lost connection, the generic
                // server error stays.
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    String body = new String(error.networkResponse.data);

                    Type errorBaseType = new TypeToken<BaseResponse<ErrorData>>() {
                    }.getType();
                    BaseResponse<ErrorData> errorBaseResponse = Utils.parseErrorBody(body, errorBaseType);

                    if (errorBaseResponse == null || errorBaseResponse.data == null || errorBaseResponse.data.error == null) {
                        // An empty body, or one without an error, keeps the generic message.
                    } else if (errorBaseResponse.data.error.code == 409) {
                        // An error code of 409 in the body means the name is taken; any other code
                        // shows the server's own message.
                        message = getResources().getString(R.string.username_already_in_use);
                        // A token in the meta of this 409 reply is handed to APIManager to keep
                        // for later requests.
                        if (errorBaseResponse.meta != null && errorBaseResponse.meta.containsKey("token")) {
                            String token = (String) errorBaseResponse.meta.get("token");

                            APIManager.getInstance().saveToken(token);

                            Log.d("NETWORK DEBUG", "New Token saved");
                        }
                    } else {
                        message = errorBaseResponse.data.error.message;
                    }
                }

                Utils.showInfoPopup(NUPActivity.this, getString(R.string.error), message, getString(R.string.ok), null);

                // The analytics event carries the same message the user saw, under the Error key.
                Map<String, String> params = new HashMap<>();
                params.put("Error", message);
                AnalyticsWrapper.sendEvent("BOARDING::UsernamePassword::SignUpFailed", "BOARDING::UsernamePassword::SignUpFailed", params);
            }
        });

    }


    /**
     * Sends the full registration; it is only ever called after runUsernameCheckRequest succeeds.
     */
    private void runSignupRequest() {
        Map<String, Object> paramsMap = new HashMap<>();

        paramsMap.put("email", profile.getEmail().toLowerCase());
        paramsMap.put("username", profile.getUsername().toLowerCase());
        // The password is sent as typed and untrimmed, the same value checkInput validated.
        paramsMap.put("password", passwordInput.getText().toString());
        paramsMap.put("age", profile.getAge());
        paramsMap.put("name", profile.getName());
        paramsMap.put("orientation", profile.getOrientation());
        // Facebook is left out rather than sent empty when the profile's token is null or empty.
        // Device is left out when Firebase has no instance token to return.
        if (!Utils.isNullOrEmpty(profile.getFacebookToken())) {
            paramsMap.put("facebook", profile.getFacebookToken());
        }

        String deviceid = FirebaseInstanceId.getInstance().getToken();
        if (deviceid != null) {
            paramsMap.put("device", deviceid);
        }

        APIRequest apiRequest = new APIRequest(Request.Method.POST, "api/v1/auth/signup", paramsMap, true);
        apiRequest.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<LabelData> response) {
                stopLoadingAnimation();
                // The label is compared case-insensitively. A native label stores and caches the
                // returned profile and user before advance opens the main menu.
                if (response.data.getUser().getLabel().toLowerCase().equals("native")) {

                    AppUserManager.getInstance().setProfile(getBaseContext(), response.data.getProfile());
                    AppUserManager.getInstance().setUser(response.data.getUser());
                    AppUserManager.getInstance().cacheUserProfile(getBaseContext());

                    SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);
                    advance();
                } else {
                    // Other labels go on only if the user meta has an mregister entry. With no
                    // such entry, or no auto key inside it, nothing follows beyond restoring the
                    // button.
                    if (response.data.getUser().meta.containsKey("mregister")) {
                        Type metaType = new TypeToken<HashMap<String, String>>() {
                        }.getType();
                        // The mregister value comes out of a generic map, so it is written back to
                        // JSON and read again as a map of strings to reach its entries.
                        String json = new Gson().toJson(response.data.getUser().meta.get("mregister"));
                        HashMap<String, String> meta = new Gson().fromJson(json, metaType);
                        if (meta.containsKey("auto")) {
                            // The auto value is the page to open; it is also saved under
                            // .webviewURL, and the session is marked logged in.
                            startWebview(meta.get("auto"));
                            SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);
                            SharedPreferencesHelper.saveString(getBaseContext(), ".webviewURL", meta.get("auto"));
                        }
                    }
                }
            }


            @Override
            public void onFailed(VolleyError error) {
                stopLoadingAnimation();
                String message = getResources().getString(R.string.generic_server_error);
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    String body = new String(error.networkResponse.data);

                    Type errorBaseType = new TypeToken<BaseResponse<ErrorData>>() {
                    }.getType();
                    BaseResponse<ErrorData> errorBaseResponse = Utils.parseErrorBody(body, errorBaseType);

                    if (errorBaseResponse == null || errorBaseResponse.data == null || errorBaseResponse.data.error == null) {
                        // An empty body, or one without an error, keeps the generic message.
                    } else if (errorBaseResponse.data.error.code == 409) {
                        // Unlike the username check, a 409 here only changes the message and
                        // stores no token.
                        message = getResources().getString(R.string.username_already_in_use);
                    } else {
                        message = errorBaseResponse.data.error.message;
                    }
                }
                Map<String, String> params = new HashMap<>();
                params.put("Error", message);
                AnalyticsWrapper.sendEvent("BOARDING::UsernamePassword::SignUpFailed", "BOARDING::UsernamePassword::SignUpFailed", params);

                Utils.showInfoPopup(NUPActivity.this, getString(R.string.error), message, getString(R.string.ok), null);

            }
        });
    }

    /*
     USERNAME VALIDATION
      */
    private boolean checkInput() {
        // Checks the username and then the password, stopping at the first failure, so at most one
        // field shows an error per press. The username is trimmed before matching; the password is
        // matched as typed.
        if (!Utils.isMatch(usernameInput.getText().toString().trim(), "^[a-zA-Z0-9-_.]{5,20}$")) {
            String username = usernameInput.getText().toString();
            setErrorMessage(Utils.getErrorMessageForUsername(getBaseContext(), username), usernameInputLayout);
            return false;
        } else {
            //Alternative flow code
            if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                // A passing field gets the check mark only in the material flow.
                usernameInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getBaseContext(), R.drawable.check_2), null);
            }
        }

        if (!Utils.isMatch(passwordInput.getText().toString(), "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[A-Za-z\\d!@#$%^&*]{8,16}")) {
            setErrorMessage(Utils.getErrorMessageForPassword(getBaseContext(), passwordInput.getText().toString()), passwordInputLayout);
            return false;
        } else {
            //Alternative flow code
            if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getBaseContext(), R.drawable.check_2), null);
            }
        }

        //All good
        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            return true;
        }

        return true;
    }

    /**
     * In the material flow the message goes on the given layout, and the field's check mark is
     * cleared. Otherwise it is shown in red on the shared message view, where a later message
     * replaces the earlier one. A null target is skipped.
     */
    @SuppressWarnings("deprecation")
    private void setErrorMessage(String message, TextInputLayout l) {
        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            if (l != null) {
                l.setError(message);
                l.getEditText().setCompoundDrawables(null, null, null, null);
            }
        } else {
            if (messageView != null) {
                messageView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.main_red));
                messageView.setText(message);
            }
        }

    }

    /*
    EVENTS
     */

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        // stopLoadingAnimation resets the button and the loading flag, so Continue works again
        // once the connection returns.
        Utils.showNoInternetPopup(this, getString(R.string.ok), null);
        stopLoadingAnimation();
    }

    /**
     * Cancelling keeps a pending check from firing after the screen is no longer visible; a later
     * edit starts a fresh timer.
     */
    private void cancelTimers() {
        if (usernameTimer != null) {
            usernameTimer.cancel();
        }
        if (passwordTimer != null) {
            passwordTimer.cancel();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardShowEvent(KeyboardShowEvent event) {
        if (tosText != null) {
            // INVISIBLE rather than GONE keeps the text's space, so the layout does not shift as
            // the keyboard opens and closes.
            tosText.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardHideEvent(KeyboardHideEvent event) {
        if (tosText != null) {
            tosText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTimers();
    }
}
