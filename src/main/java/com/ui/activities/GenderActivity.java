/*
 * Collects orientation and gender during onboarding and passes them on to the location step. The
 * profile arrives as a serializable intent extra, or a new one is made when it is absent. Two
 * spinners show string-array options through CustomAdapter. The continue button maps each
 * spinner's selected text onto one of two values, writes them into the profile, logs an analytics
 * event and starts LocationRequestActivity with the same extra key. The material onboarding flag
 * picks the layout and the look of the spinner rows. A button shrink-and-spinner animation pair is
 * also defined here; it advances after a 1.5 s delay.
 */
package com.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.analytics.AnalyticsWrapper;
import com.melranix.R;
import com.syvitra.GlobalDataManager;
import com.zentera.Profile;

public class GenderActivity extends BaseActivity {

    // Layout
    AppCompatSpinner orientationSpinner;
    /**
     * inflate sets these views, and setupUi uses them, so inflate must run first.
     */
    AppCompatSpinner genderSpinner;
    Button continueButton;
    FrameLayout buttonLayout;
    ProgressBar loadingProgress;

    // Data
    Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
            setContentView(R.layout.activity_gender_alt);
        } else {
            setContentView(R.layout.activity_gender);
        }

        // LocationRequestActivity is started with this same key, so the one profile object travels
        // through the flow.
        profile = (Profile) getIntent().getSerializableExtra(".myUserProfileExtra");
        if (profile == null) {
            profile = new Profile();
        }

        inflate();
        setupUi();
    }

    private void inflate() {
        orientationSpinner = (AppCompatSpinner) findViewById(R.id.orientation_spinner);
        genderSpinner = (AppCompatSpinner) findViewById(R.id.gender_spinner);
        continueButton = (Button) findViewById(R.id.continue_button);
        buttonLayout = (FrameLayout) findViewById(R.id.button_layout);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_indicator);
    }

    private void setupUi() {
        CustomAdapter orientationAdapter = new CustomAdapter(getBaseContext(), getResources().getStringArray(R.array.orientation_options));
        orientationSpinner.setAdapter(orientationAdapter);

        CustomAdapter genderAdapter = new CustomAdapter(getBaseContext(), getResources().getStringArray(R.array.gender_options));
        genderSpinner.setAdapter(genderAdapter);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact text "straight" maps to straight. Any other entry, even one that
                // differs only in case, is stored as "gay".
                if ("straight".equals(orientationSpinner.getSelectedItem().toString())) {
                    profile.setOrientation("straight");
                } else {
                    profile.setOrientation("gay");
                }

                // Likewise, only "male" gives male, and every other option is stored as female.
                if ("male".equals(genderSpinner.getSelectedItem().toString())) {
                    profile.setGender("male");
                } else {
                    profile.setGender("female");
                }

                advance();
            }
        });

        // Posted so it runs after layout, when getWidth returns the measured width instead of 0.
        // The dropdown then matches the spinner's width.
        orientationSpinner.post(new Runnable() {
            @Override
            public void run() {
                orientationSpinner.setDropDownWidth(orientationSpinner.getWidth());
            }
        });

        genderSpinner.post(new Runnable() {
            @Override
            public void run() {
                genderSpinner.setDropDownWidth(genderSpinner.getWidth());
            }
        });
    }

    private void advance() {

        // Sent on every tap of continue, before the next screen starts.
        AnalyticsWrapper.sendEvent("BOARDING::Gender::Next", "BOARDING::Gender::Next", null);

        Intent startLocationRequestActivity = new Intent(getBaseContext(), LocationRequestActivity.class);
        startLocationRequestActivity.putExtra(".myUserProfileExtra", profile);
        // finish is not called, so this screen stays on the back stack.
        startActivity(startLocationRequestActivity);
    }

    private void startLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);
                // Once the spinner shows, waits 1500 ms, then restores the button and advances.
                // The Handler is bound to the looper of the thread running the transition
                // callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopLoadingAnimation();
                        advance();
                    }
                }, 1500);
            }
        });

        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams layoutParams = continueButton.getLayoutParams();
        // Copying height into width gives a square button; a button 48 px tall becomes 48 by 48.
        layoutParams.width = layoutParams.height;
        continueButton.setLayoutParams(layoutParams);
        continueButton.setText("");
    }

    private void stopLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                continueButton.setText(R.string.next);
            }
        });

        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams layoutParams = continueButton.getLayoutParams();
        // MATCH_PARENT brings back the full width, undoing the square set in
        // startLoadingAnimation.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        continueButton.setLayoutParams(layoutParams);
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Backs both spinners with a plain string array. getItem returns the string itself, which is
     * what the continue handler compares.
     */
    private class CustomAdapter extends BaseAdapter {

        Context context;
        String[] options;

        LayoutInflater inflater;

        public CustomAdapter(Context context, String[] options) {
            this.context = context;
            this.options = options;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public Object getItem(int i) {
            return options[i];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the passed-in view is not reused.
            view = inflater.inflate(R.layout.custom_spinner_item_layout, null);
            TextView text = (TextView) view.findViewById(R.id.spinner_text);
            text.setText(options[position]);
            View chevron = view.findViewById(R.id.chevron);
            // The material flow drops the text's start margin and hides the chevron. INVISIBLE
            // keeps the chevron's space in the row, unlike GONE.
            if (GlobalDataManager.getInstance().useMaterialOnboardingFlow()) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) text.getLayoutParams();
                layoutParams.setMarginStart(0);
            }
            chevron.setVisibility(GlobalDataManager.getInstance().useMaterialOnboardingFlow() ? View.INVISIBLE : View.VISIBLE);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // Dropdown rows use the same layout but, whatever the flag, always hide the chevron
            // and force dark text on a white background.
            convertView = inflater.inflate(R.layout.custom_spinner_item_layout, parent, false);
            ImageView chevron = (ImageView) convertView.findViewById(R.id.chevron);
            chevron.setVisibility(View.INVISIBLE);
            TextView text = (TextView) convertView.findViewById(R.id.spinner_text);
            text.setText(options[position]);
            text.setTextColor(ContextCompat.getColor(getBaseContext(), com.grid.R.color.black_brown));
            convertView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), com.grid.R.color.white));
            return convertView;
        }

    }

}
