package com.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookHelper;
import com.facebook.login.LoginResult;
import com.google.gson.reflect.TypeToken;
import com.melranix.R;
import com.network.APIManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.NoInternetEvent;
import com.network.TypedAPIRequestListener;
import com.syvitra.AppUserManager;
import com.utils.Endpoints;
import com.utils.Utils;
import com.velnevo.SharedPreferencesHelper;
import com.zenmenia.network.ErrorData;
import com.zenmenia.network.LabelData;
import com.zentera.Profile;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Root of the logged-out state. A saved session goes straight to the main menu; otherwise it
 * offers sign-up with email, sign-up with Facebook, log-in with email or username and password,
 * and the password reset screen.
 */
public class LoginOptionsActivity extends BaseActivity {

    // Layout
    Button signUpEmailButton;
    Button facebookButton;
    EditText loginInput;
    EditText passwordInput;
    Button loginButton;
    FrameLayout buttonLayout;
    ProgressBar loadingProgress;
    TextView forgotPassword;

    /**
     * True from a valid log-in tap until stopLoadingAnimation() runs, so repeated taps cannot
     * start a second request.
     */
    Boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BaseActivity.initialize() has already loaded the cached profile and the saved token.
        // Logging out sets the flag to false and blanks the token, so all three are checked.
        if (SharedPreferencesHelper.getSavedBoolean(getBaseContext(), ".isLoggedIn", false)
                && AppUserManager.getInstance().getProfile() != null
                && !Utils.isNullOrEmpty(APIManager.getInstance().getToken())) {
            startMainMenu();
            finish();
            return;
        }

        setContentView(R.layout.activity_login_options);

        inflate();
        setupUi();
    }

    private void inflate() {
        signUpEmailButton = (Button) findViewById(R.id.sign_up_email_button);
        facebookButton = (Button) findViewById(R.id.facebook_button);
        loginInput = (EditText) findViewById(R.id.login_input);
        passwordInput = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_button);
        buttonLayout = (FrameLayout) findViewById(R.id.button_layout);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_indicator);
        forgotPassword = (TextView) findViewById(R.id.forgot_password);
    }

    private void setupUi() {
        signUpEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GenderActivity starts from an empty Profile when no extra is passed.
                Intent intent = new Intent(getBaseContext(), GenderActivity.class);
                startActivity(intent);
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithFacebook();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loading) {
                    return;
                }
                if (loginInput.getText().toString().trim().isEmpty() || passwordInput.getText().toString().isEmpty()) {
                    Utils.showInfoPopup(LoginOptionsActivity.this, getString(R.string.error), getString(R.string.enter_login_and_password), getString(R.string.ok), null);
                    return;
                }
                loading = true;
                startLoadingAnimation();
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The result comes back through onActivityResult and the helper's CallbackManager. On success
     * the token goes into a new Profile, which NUPActivity sends as "facebook" at sign-up, and
     * sign-up goes on at GenderActivity.
     */
    private void loginWithFacebook() {
        FacebookHelper.getInstance().login(this, Arrays.asList("public_profile", "email"), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Profile profile = new Profile();
                profile.setFacebookToken(loginResult.getAccessToken().getToken());

                Intent intent = new Intent(getBaseContext(), GenderActivity.class);
                intent.putExtra(".myUserProfileExtra", profile);
                startActivity(intent);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                Utils.showInfoPopup(LoginOptionsActivity.this, getString(R.string.error), e.getLocalizedMessage(), getString(R.string.ok), null);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookHelper.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the task so Back cannot return to the logged-out screens. A deep link that brought
     * the app here ("url" and "type") is passed on for MainMenuActivity to parse.
     */
    private void startMainMenu() {
        Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("url")) {
            intent.putExtra("url", getIntent().getStringExtra("url"));
            intent.putExtra("type", getIntent().getStringExtra("type"));
        }
        startActivity(intent);
    }

    /**
     * Shrinks the button into a square and clears its label. The log-in request starts when the
     * transition ends, so the spinner appears after the shrink.
     */
    private void startLoadingAnimation() {
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);
                runLoginRequest();
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, autoTransition);
        ViewGroup.LayoutParams layoutParams = loginButton.getLayoutParams();
        layoutParams.width = layoutParams.height;
        loginButton.setLayoutParams(layoutParams);
        loginButton.setText("");
    }

    /**
     * Reverses startLoadingAnimation() and clears the loading flag so the button accepts taps
     * again. The label returns when the transition ends.
     */
    private void stopLoadingAnimation() {
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loginButton.setText(R.string.log_in);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, autoTransition);
        ViewGroup.LayoutParams layoutParams = loginButton.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        loginButton.setLayoutParams(layoutParams);
        loadingProgress.setVisibility(View.GONE);
        loading = false;
    }

    /*
    NETWORKING
     */

    /**
     * Text with an '@' is sent as "email", anything else as "username", both lowercased as the
     * sign-up stores them. The password is sent exactly as typed, as at sign-up.
     */
    private void runLoginRequest() {
        Map<String, Object> paramsMap = new HashMap<>();

        String login = loginInput.getText().toString().trim().toLowerCase();
        if (login.contains("@")) {
            paramsMap.put("email", login);
        } else {
            paramsMap.put("username", login);
        }
        paramsMap.put("password", passwordInput.getText().toString());

        APIRequest apiRequest = new APIRequest(Request.Method.POST, Endpoints.LOGIN_ENDPOINT, paramsMap, true);
        apiRequest.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<LabelData> response) {
                stopLoadingAnimation();
                // The same steps as a native sign-up in NUPActivity: the profile and user are
                // stored and cached, the session flag is set, the settings are fetched and the
                // main menu opens. APIRequest has already saved the x-token header.
                AppUserManager.getInstance().setProfile(getBaseContext(), response.data.getProfile());
                AppUserManager.getInstance().setUser(response.data.getUser());
                AppUserManager.getInstance().cacheUserProfile(getBaseContext());

                SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);

                Utils.getGlobalSettings(getApplicationContext(), 0);
                startMainMenu();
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

                    // The server's own message text, e.g. for a wrong password. An empty body, or
                    // one without an error, keeps the generic message.
                    if (errorBaseResponse != null && errorBaseResponse.data != null && errorBaseResponse.data.error != null) {
                        message = errorBaseResponse.data.error.message;
                    }
                }

                Utils.showInfoPopup(LoginOptionsActivity.this, getString(R.string.error), message, getString(R.string.ok), null);
            }
        });
    }

    /*
    EVENTS
     */

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        // Resets the button and loading flag so the user can try again after a dropped connection.
        Utils.showNoInternetPopup(this, getString(R.string.ok), null);
        stopLoadingAnimation();
    }
}
