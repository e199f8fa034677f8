/*
 * Collects a name, email address and age during onboarding, validates them, and moves the profile
 * on to NUPActivity. A tap on Continue runs checkInput(), copies the fields into the profile, then
 * calls startCheck(), which posts the email to the check endpoint. advanceFromCheck() then
 * requires location services, location permission and a cached location, and fetches the location
 * when it is missing. runLabelCall() posts that location and finally calls advance(). The loading
 * flag and the button animation are shared by every step, and each failure path resets them so
 * Continue can be tapped again. The material-flow setting switches errors between inline
 * TextInputLayout messages with debounced live checks and modal popups.
 */
package com.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.analytics.AnalyticsWrapper;
import com.android.volley.VolleyError;
import com.zenmenia.network.ErrorData;
import com.zenmenia.network.LabelData;
import com.google.gson.reflect.TypeToken;
import com.melranix.R;
import com.syvitra.GlobalDataManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.NoInternetEvent;
import com.network.TypedAPIRequestListener;
import com.zentera.Profile;
import com.utils.SingleShotLocationProvider;
import com.utils.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EALActivity extends BaseActivity {

    /**
     * Looked up only in the material flow and left null otherwise. Only material-flow code reads
     * these fields, and showErrorMessage() also skips a null layout.
     */
    private TextInputLayout nameInputLayout;
    private TextInputLayout emailInputLayout;
    private EditText nameInput;
    private EditText emailInput;
    TextView ageInput;
    FrameLayout buttonLayout;
    Button continueButton;
    TextView ageInputError;
    ProgressBar loadingProgress;
    /**
     * Debounce timers for the live field checks. Each edit replaces the timer, and Continue and
     * onStop() cancel both.
     */
    CountDownTimer nameCheckTimer;
    CountDownTimer emailCheckTimer;

    private Profile profile;

    /**
     * Holds the email the server last accepted. A later Continue with the same trimmed email skips
     * the network check and goes straight to the location step.
     */
    private String lastValid = "";
    /**
     * True from a valid Continue tap or startLoadingAnimation() until stopLoadingAnimation() runs,
     * so repeated taps don't start parallel checks.
     */
    private boolean loading = false;

    /**
     * Gives the field a default instance. onCreate() replaces it with the profile passed in by the
     * previous screen.
     */
    public EALActivity() {
        profile = new Profile();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The previous screen passes the profile under ".myUserProfileExtra". This screen adds
        // name, email and age to it and passes it on under the same key.
        profile = (Profile) getIntent().getSerializableExtra(".myUserProfileExtra");

        // The material flow uses a layout with TextInputLayout wrappers, which inflate() and
        // checkInput() rely on in that mode only.
        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            setContentView(R.layout.activity_register_email_alt);
        } else {
            setContentView(R.layout.activity_register_email);
        }

        inflate();
        setupUi();
    }

    private void inflate() {
        nameInput = (EditText) findViewById(R.id.name);
        emailInput = (EditText) findViewById(R.id.email);

        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            nameInputLayout = (TextInputLayout) findViewById(R.id.name_input_layout);
            emailInputLayout = (TextInputLayout) findViewById(R.id.email_input_layout);
        }

        ageInput = (TextView) findViewById(R.id.age);
        ageInputError = (TextView) findViewById(R.id.age_error);
        continueButton = (Button) findViewById(R.id.continue_button);
        buttonLayout = (FrameLayout) findViewById(R.id.button_layout);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_indicator);
    }

    private void setupUi() {

        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            // Live validation runs only in the material flow. The watchers are added before the
            // fields are prefilled below, so prefilled values are checked too, 2 s after setText.
            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (nameCheckTimer != null) {
                        nameCheckTimer.cancel();
                    }
                    // The duration and the tick interval are both 2000 ms, so only onFinish
                    // matters. Typing "Al" and then "Ali" within a second cancels the first timer,
                    // and a single check of "Ali" runs 2 s after the last key.
                    nameCheckTimer = new CountDownTimer(2000, 2000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            // After trimming, the name must be 2 to 27 ASCII letters, spaces or
                            // hyphens. "Jo-Ann" passes, while "J" and "Zoë" fail.
                            if (Utils.isMatch(nameInput.getText().toString().trim(), "^[a-zA-Z -]{2,27}$")) {
                                nameInputLayout.setErrorEnabled(false);
                                // A valid value clears the inline error and puts the check icon at
                                // the right end of the field.
                                nameInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getBaseContext(), R.drawable.check_2), null);
                            } else {
                                showErrorMessage(Utils.getErrorMessageForName(getBaseContext(), nameInput.getText().toString().trim()), nameInputLayout);
                            }
                        }
                    };
                    nameCheckTimer.start();
                }
            });

            emailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (emailCheckTimer != null) {
                        emailCheckTimer.cancel();
                    }
                    emailCheckTimer = new CountDownTimer(2000, 2000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            if (Utils.isMatch(emailInput.getText().toString().trim(), "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,3}))$")) {
                                emailInputLayout.setErrorEnabled(false);
                                emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getBaseContext(), R.drawable.check_2), null);
                            } else {
                                showErrorMessage(getString(R.string.enter_valid_email), emailInputLayout);
                            }
                        }
                    };
                    emailCheckTimer.start();
                }
            });

        }

        // Prefills from the profile, which matters when the user comes back to this screen with
        // earlier values.
        if (profile.getName() != null) {
            nameInput.setText(profile.getName().trim());
        }

        if (profile.getEmail() != null) {
            emailInput.setText(profile.getEmail());
        }

        // Age is shown only when it is positive, and a shown value gets the white text colour. The
        // picker's Done handler applies the same colour.
        if (profile.getAge() > 0) {
            ageInput.setTextColor(ContextCompat.getColor(getBaseContext(), com.grid.R.color.white));
            ageInput.setText(String.valueOf(profile.getAge()));
        }

        ageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgePicker();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling first stops a pending debounce from overwriting the errors that
                // checkInput() is about to show.
                cancelTimers();
                if (!checkInput()) {
                    return;
                }

                // The guard comes after validation, so invalid input still shows its errors even
                // while a check is running.
                if (loading) {
                    return;
                }
                loading = true;

                profile.setName(nameInput.getText().toString().trim());
                profile.setEmail(emailInput.getText().toString().trim());
                // Age is stored as the displayed text. Both modes of checkInput() have already
                // rejected non-numeric text by this point.
                profile.setAge(ageInput.getText().toString());
                startCheck();
            }
        });
    }

    private void cancelTimers() {
        if (nameCheckTimer != null) {
            nameCheckTimer.cancel();
        }

        if (emailCheckTimer != null) {
            emailCheckTimer.cancel();
        }
    }

    /**
     * Starts the next onboarding screen with the filled profile. This activity is not finished, so
     * going back returns here.
     */
    private void advance() {
        AnalyticsWrapper.sendEvent("BOARDING::NameEmailAge::Next", "BOARDING::NameEmailAge::Next", null);
        Intent intent = new Intent(getBaseContext(), NUPActivity.class);
        intent.putExtra(".myUserProfileExtra", profile);
        startActivity(intent);
    }

    /**
     * Shows a dialog picker for ages 18 to 99 and writes the chosen value into the age field only
     * when Done is tapped.
     */
    public void showAgePicker() {
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.MyAlertDialogStyle);
        dialog.setTitle(R.string.select_age);

        dialog.setContentView(R.layout.age_picker_dialog_layout);
        TextView done = (TextView) dialog.findViewById(R.id.done);

        final NumberPicker agePicker = (NumberPicker) dialog.findViewById(R.id.age_picker);
        agePicker.setMaxValue(99);
        agePicker.setMinValue(18);
        agePicker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // opening the keyboard, so only the wheel changes the value.
        agePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Preselects the current age when the field holds a number. Otherwise, such as when it
        // still shows a prompt, the picker starts at 18.
        if (Utils.isNumber(ageInput.getText().toString())) {
            agePicker.setValue(Integer.valueOf(ageInput.getText().toString()));
        } else {
            agePicker.setValue(18);
        }


        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ageInput.setTextColor(ContextCompat.getColor(getBaseContext(), com.grid.R.color.white));
                ageInput.setText(String.valueOf(agePicker.getValue()));
                // Clears any age error that checkInput() left, since a value now exists.
                if (ageInputError != null) {
                    ageInputError.setText("");
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Morphs the Continue button into a square holding the spinner and sets the loading flag. The
     * spinner appears only after the size transition ends.
     */
    private void startLoadingAnimation() {
        loading = true;
        Transition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);

        ViewGroup.LayoutParams params = continueButton.getLayoutParams();
        params.width = params.height; //animate it to a square
        continueButton.setLayoutParams(params);
        continueButton.setText("");
    }

    /**
     * Restores the full-width Continue button and clears the loading flag so Continue works again.
     * Callers use it before every popup that ends a step.
     */
    private void stopLoadingAnimation() {
        Transition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                if (continueButton != null) {
                    // The label returns only after the resize ends, so the text does not squeeze
                    // into the shrinking square.
                    continueButton.setText(R.string.next);
                }
                if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.GONE);
                }
            }
        });

        TransitionManager.beginDelayedTransition(buttonLayout, transition);

        ViewGroup.LayoutParams params = continueButton.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        continueButton.setLayoutParams(params);

        // Hides the spinner at once as well as at the end of the transition, so it does not linger
        // over the growing button.
        loadingProgress.setVisibility(View.GONE);
        loading = false;
    }

    /**
     * Verifies the email with the server unless it matches lastValid. Success leads to
     * advanceFromCheck(), 409 and 406 show field errors, and other failures offer a retry.
     */
    private void startCheck() {

        if (lastValid.equals(emailInput.getText().toString().trim())) {
            advanceFromCheck();
            return;
        }


        startLoadingAnimation();

        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("email", profile.getEmail().toLowerCase());

        APIRequest request = new APIRequest(com.android.volley.Request.Method.POST, "api/v1/auth/check", dataMap, true);
        request.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<LabelData> response) {
                // Stored before advancing, so a later failure in the location or label steps does
                // not repeat this request on the next Continue.
                lastValid = profile.getEmail();
                advanceFromCheck();
            }

            @Override
            public void onFailed(VolleyError volleyError) {
                // Stops the animation first. The retry handlers restart it before calling
                // startCheck() again.
                stopLoadingAnimation();
                // With no response body there is no error code, so the only choice is the generic
                // retry popup.
                if (volleyError == null || volleyError.networkResponse == null || volleyError.networkResponse.data == null) {
                    Utils.showGenericServerErrorPopup(EALActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startLoadingAnimation();
                            startCheck();
                        }
                    });

                    return;
                }

                // The body bytes are decoded with the platform default charset before JSON
                // parsing.
                String errorString = new String(volleyError.networkResponse.data);
                Type type = new TypeToken<BaseResponse<ErrorData>>() {
                }.getType();
                // An unreadable body is handled as one without a code.
                BaseResponse<ErrorData> errorResponse = Utils.parseErrorBody(errorString, type);
                // A missing response, data or error object all give code 0, which falls to the
                // retry branch below.
                int code = errorResponse == null || errorResponse.data == null || errorResponse.data.error == null ? 0 : errorResponse.data.error.code;

                // The error body is parsed as BaseResponse<ErrorData>. Code 409 shows "email
                // already in use", 406 shows "invalid email", and any other code, or a body
                // without one, offers a retry.
                if (code == 409) {
                    showErrorMessage(getResources().getString(R.string.email_already_in_use), emailInputLayout);
                } else if (code == 406) {
                    showErrorMessage(getResources().getString(R.string.enter_valid_email), emailInputLayout);
                } else {
                    Utils.showGenericServerErrorPopup(EALActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startLoadingAnimation();
                            startCheck();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs the location checks that must pass before the label call, in order: location services
     * on, permission held, location cached.
     */
    private void advanceFromCheck() {
        // With location services off, the flow stops here. The user returns from settings and taps
        // Continue again, which skips the email check thanks to lastValid.
        if (!SingleShotLocationProvider.isLocationEnabled(getApplicationContext())) {
            stopLoadingAnimation();
            Utils.showTwoOptionPopup(this, "", getString(R.string.location_not_available), getString(R.string.cancel), getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(callGPSSettingIntent);
                }
            });

            return;
        }


        // With permission but no cached location, fetch one. Without permission, ask;
        // onRequestPermissionsResult() carries on. With both, the label call sends the cached
        // location with the gender chosen now, then advances.
        if (!Utils.hasLocationPermissions(EALActivity.this) || GlobalDataManager.getInstance().getLocation() == null) {
            if (Utils.hasLocationPermissions(EALActivity.this)) {
                startLoadingAnimation();
                getLocation();
            } else {
                Utils.requestLocationPermissions(EALActivity.this);
            }
        } else {
            runLabelCall();
        }
    }

    /**
     * Requests one location fix. A fix is cached in GlobalDataManager, so later passes through
     * advanceFromCheck() go straight to runLabelCall().
     */
    private void getLocation() {
        SingleShotLocationProvider.getInstance().requestSingleUpdate(getBaseContext(), new SingleShotLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                GlobalDataManager.getInstance().setLocation(location);
                Log.d("LOCATION DEBUG", "LOCATION FOUND: " + location.getLatitude() + " , " + location.getLongitude());
                // Still loading: runLabelCall() stops the animation when its answer comes.
                runLabelCall();
            }

            @Override
            public void onLocationUnavailable() {
                // The animation stops before the popup, because nothing else would end the loading
                // state on this path.
                stopLoadingAnimation();

                Utils.showTwoOptionPopup(EALActivity.this, "", getString(R.string.location_not_available), getString(R.string.cancel), getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }
                });
            }
        });
    }

    /**
     * Reads the cached location without a null check. Its callers reach it only after
     * advanceFromCheck() saw a cached location or getLocation() stored one.
     */
    public void runLabelCall() {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("lat", GlobalDataManager.getInstance().getLocation().getLatitude());
        dataMap.put("lon", GlobalDataManager.getInstance().getLocation().getLongitude());
        // The gender comes from the profile passed in by the previous screen. This screen does not
        // set it.
        dataMap.put("gender", profile.getGender());
        dataMap.put("os", "droid");

        APIRequest request = new APIRequest(com.android.volley.Request.Method.POST, "api/v1/auth/label", dataMap, true);
        request.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<LabelData> response) {
                stopLoadingAnimation();
                // The animation is reset before advancing, so the button is back to normal if the
                // user returns to this screen.
                advance();
            }

            @Override
            public void onFailed(VolleyError volleyError) {
                stopLoadingAnimation();

                Utils.showGenericServerErrorPopup(EALActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startLoadingAnimation();
                        // A retry repeats only the label call. The email check has already passed.
                        runLabelCall();
                    }
                });
            }
        });
    }

    /**
     * Validates the fields in one of two ways. The material flow checks every field so all errors
     * show at once and returns false if any failed. The legacy flow stops at the first failure
     * with a popup. For example, with a bad name and a bad email, the material flow marks both
     * fields, while the legacy flow shows only the name popup.
     */
    private boolean checkInput() {

        boolean inputError = false;

        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            // Resets inline errors so fields fixed since the last attempt lose their old message.
            nameInputLayout.setErrorEnabled(false);
            emailInputLayout.setErrorEnabled(false);
        }

        if (!Utils.isMatch(nameInput.getText().toString().trim(), "^[a-zA-Z -]{2,27}$")) {
            // Uses the same name pattern as the live check. The message comes from Utils based on
            // the rejected text.
            showErrorMessage(Utils.getErrorMessageForName(getBaseContext(), nameInput.getText().toString().trim()), nameInputLayout);


            inputError = true;

            if (!GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                return false;
            }
        } else {
            if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                nameInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getBaseContext(), R.drawable.check_2), null);
            }
        }


        if (!Utils.isMatch(emailInput.getText().toString().trim(), "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,3}))$")) {
            showErrorMessage(getString(R.string.enter_valid_email), emailInputLayout);

            inputError = true;

            if (!GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                return false;
            }
        } else {
            if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getBaseContext(), R.drawable.check_2), null);
            }
        }

        // Age is accepted only when its text is numeric, which in practice means the picker has
        // set it.
        if (!Utils.isNumber(ageInput.getText().toString())) {
            // The age error text is set in both modes. Only the legacy flow also shows a popup,
            // because showErrorMessage() has no TextInputLayout for age.
            ageInputError.setText(R.string.enter_age_message);
            inputError = true;
            if (!GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                Utils.showInfoPopup(this, getString(R.string.error), getString(R.string.enter_age_message), getString(R.string.ok), null);
                return false;
            }
        }

        // In the legacy flow every failure has already returned false, so reaching here means all
        // fields passed.
        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            return !inputError;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android hands back empty arrays when the request was interrupted, so the user is offered
        // the app settings and loading stops.
        if (permissions.length == 0) {
            Utils.showTwoOptionPopup(EALActivity.this, "", getString(R.string.location_not_available), getString(R.string.cancel), getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Opens the application settings list, where permissions are managed, rather
                    // than the location-source settings.
                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                    startActivity(callGPSSettingIntent);
                }
            });
            stopLoadingAnimation();
            return;
        }

        // Every requested permission must be granted. If one of two requested permissions is
        // denied, granted becomes false and loading simply stops without a message.
        if (requestCode == 1000) {
            boolean granted = true;

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }

            if (granted) {
                startLoadingAnimation();
                getLocation();
            } else {
                stopLoadingAnimation();
            }
        }
    }

    /**
     * Routes an error message by flow. A null layout is ignored in the material flow.
     */
    public void showErrorMessage(String error, TextInputLayout loc) {
        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            if (loc != null) {
                loc.setError(error);
                // Removes the check icon so a field never shows an error and a success mark at the
                // same time.
                loc.getEditText().setCompoundDrawables(null, null, null, null);
            }
        } else {
            Utils.showInfoPopup(this, getString(R.string.error), error, getString(R.string.ok), null);
        }
    }

    /**
     * Delivered on the main thread through EventBus. It also resets the loading state, so Continue
     * can be retried once the connection is back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent noInternetEvent) {
        Utils.showNoInternetPopup(this, getString(R.string.ok), null);
        stopLoadingAnimation();
    }

    /**
     * Cancelling here keeps pending debounce checks from firing while the screen is hidden, for
     * example after advance() has opened the next screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelTimers();
    }
}
