/*
 * Lets a user ask the server for a password reset email. The send button first checks the trimmed
 * address against an email pattern. On a match it shrinks the button into a square with a
 * transition, and only when that transition ends does it show the spinner and POST the address.
 * The reply restores the button and shows a popup: success closes the screen once dismissed, a 404
 * reports an unknown email, and any other failure offers a retry that reruns the animation and the
 * request. GlobalDataManager's material onboarding flag picks both the layout and how a bad
 * address is reported.
 */
package com.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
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

public class ForgotPasswordActivity extends BaseActivity {

    // Layout
    TextView title;
    /**
     * inflate sets these views, and every handler below assumes it ran after setContentView.
     */
    EditText email;
    TextInputLayout emailInputLayout;
    Button send;
    FrameLayout buttonLayout;
    ProgressBar loadingProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag picks the layout, so both layouts must contain the ids looked up in inflate.
        // The same flag later decides between an inline error and a popup.
        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            setContentView(R.layout.activity_forgot_password_alt);
        } else {
            setContentView(R.layout.activity_forgot_password);
        }
        inflate();
        setupUi();
    }

    private void inflate() {
        // This one id is looked up through a different R class than the other views.
        title = (TextView) findViewById(com.grid.R.id.title);
        email = (EditText) findViewById(R.id.email);
        emailInputLayout = (TextInputLayout) findViewById(R.id.email_input_layout);
        send = (Button) findViewById(R.id.send_button);
        buttonLayout = (FrameLayout) findViewById(R.id.button_layout);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_indicator);
    }

    private void setupUi() {
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation uses the trimmed text, and resetPassword trims again when it sends,
                // so leading or trailing spaces never reach the server.
                if (Utils.isMatch(email.getText().toString().trim(), "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,3}))$")) {
                    if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                        // Material flow: clears any earlier inline error and shows a check icon at
                        // the end of the field.
                        emailInputLayout.setErrorEnabled(false);
                        emailInputLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getBaseContext(), R.drawable.check_2), null);
                    }
                    startLoadingAnimation();
                } else {
                    if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                        emailInputLayout.setError(getString(R.string.enter_valid_email));
                        // Removes the check icon a previous valid attempt may have left.
                        emailInputLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        // Layouts outside the material flow report the error in a dialog instead.
                        Utils.showInfoPopup(ForgotPasswordActivity.this, getString(R.string.error), getString(R.string.enter_valid_email), getString(R.string.ok), null);
                    }
                }
            }
        });
    }

    private void startLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        // The request goes out from the transition's end callback, so the network call starts only
        // after the button has finished shrinking.
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);
                resetPassword();
            }
        });

        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams layoutParams = send.getLayoutParams();
        // Copying height into width makes the button square while the pending transition animates
        // it; a button 48 px tall becomes 48 by 48.
        layoutParams.width = layoutParams.height;
        send.setLayoutParams(layoutParams);
        // The label is cleared so the narrowed button shows no text.
        send.setText("");
    }

    private void stopLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // The label comes back only after the button has finished widening.
                send.setText(R.string.reset_password_button);
            }
        });

        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams layoutParams = send.getLayoutParams();
        // The button fills the width again.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        send.setLayoutParams(layoutParams);
        // The spinner is hidden at once, without waiting for the transition.
        loadingProgress.setVisibility(View.GONE);
    }

    private void resetPassword() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email.getText().toString().trim());

        // POSTs the email as the only parameter. The listener below is called with the outcome.
        APIRequest request = new APIRequest(Request.Method.POST, "api/v1/auth/reset", params, true);
        APIRequestListener requestListener = new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                stopLoadingAnimation();
                Utils.showInfoPopup(ForgotPasswordActivity.this, getString(R.string.password_reset_title), getString(R.string.password_reset_message), getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        ForgotPasswordActivity.this.finish();
                    }
                });
            }

            @Override
            public void onFailed(VolleyError error) {
                stopLoadingAnimation();
                // Each link in the chain is null-checked, so an error without a network response,
                // such as a timeout, falls to the generic popup rather than the 404 message.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                    Utils.showInfoPopup(ForgotPasswordActivity.this, getString(R.string.error), getString(R.string.no_email_message), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    Utils.showGenericServerErrorPopup(ForgotPasswordActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Retry reruns the whole shrink-then-request sequence with the current
                            // field text and doesn't validate the address again.
                            startLoadingAnimation();
                        }
                    });
                }
            }
        };

        request.run(getBaseContext(), requestListener);

    }

    /**
     * EventBus delivers this on the main thread, so views can be touched directly. The button is
     * reset whether or not a request was running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        Utils.showNoInternetPopup(ForgotPasswordActivity.this, getString(R.string.ok), null);
        stopLoadingAnimation();
    }

}
