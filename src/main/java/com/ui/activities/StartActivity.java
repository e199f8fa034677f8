/*
 * Shows the basic layout and fills its fragment placeholder with a new SwipegameFragment,
 * replacing any fragment already there.
 */
package com.ui.activities;

import android.os.Bundle;

import com.melranix.R;
import com.ui.fragments.SwipegameFragment;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder, new SwipegameFragment())
                .commit();
    }
}
