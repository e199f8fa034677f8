/*
 * A transition set that animates image-matrix changes and view-bounds changes of the shared views
 * at the same time. The class is marked for KitKat, but its constructor requires Lollipop.
 */
package com.utils;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.transition.ChangeBounds;
import android.support.transition.ChangeImageTransform;
import android.support.transition.TransitionSet;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class ProfileTransition extends TransitionSet {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ProfileTransition() {
        // Runs both child transitions in parallel rather than one after another.
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeImageTransform());
        addTransition(new ChangeBounds());

    }
}
