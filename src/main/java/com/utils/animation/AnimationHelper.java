package com.utils.animation;

import android.view.View;

import com.grid.DiscoveryFragment;

public class AnimationHelper {

    /**
     * Spins the view about its centre; a repeatCount of -1 spins forever. The grid's loading row
     * does the same, so this uses its method.
     */
    public static void startRotateAnimation(View view, long duration, int repeatCount) {
        DiscoveryFragment.startRotateAnimation(view, duration, repeatCount);
    }
}
