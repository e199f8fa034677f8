/*
 * Pairs a deep-link target type with an Intent; the constructor sets only these two, so
 * targetFragment stays null.
 */
package com.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.utils.Enums;

public class DeepLinkTarget {
    Fragment targetFragment;
    Intent targetIntent;
    Enums.DeepLinkTargetType type;


    public DeepLinkTarget(Enums.DeepLinkTargetType type, Intent intent){
        this.type = type;
        this.targetIntent = intent;
    }
}
