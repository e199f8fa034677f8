package com.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melranix.R;
import com.zentera.Profile;
import com.utils.Utils;

/**
 * Onboarding step between GenderActivity and EALActivity: explains why the location is needed and
 * asks for the location permission. The profile is handed on to EALActivity whether the permission
 * is granted or refused; EALActivity checks the location services and fetches the fix itself.
 */
public class LocationRequestActivity extends BaseActivity {

    // Layout
    Button continueButton;

    // Data
    Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_request);

        profile = (Profile) getIntent().getSerializableExtra(".myUserProfileExtra");
        if (profile == null) {
            profile = new Profile();
        }

        inflate();
        setupUi();
    }

    private void inflate() {
        continueButton = (Button) findViewById(R.id.continue_button);
    }

    private void setupUi() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the permission already held there is nothing to ask. Otherwise the answer
                // arrives in onRequestPermissionsResult with request code 1000.
                if (Utils.hasLocationPermissions(LocationRequestActivity.this)) {
                    advance();
                } else {
                    Utils.requestLocationPermissions(LocationRequestActivity.this);
                }
            }
        });
    }

    private void advance() {
        Intent intent = new Intent(getBaseContext(), EALActivity.class);
        intent.putExtra(".myUserProfileExtra", profile);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array means the request was interrupted rather than answered, so
        // the screen stays and the button can ask again. Granted or refused, sign-up goes on.
        if (requestCode == 1000 && permissions.length > 0) {
            advance();
        }
    }
}
