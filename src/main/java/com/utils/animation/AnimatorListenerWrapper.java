package com.utils.animation;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener whose callbacks do nothing, so users override only the ones they need.
 * The platform's AnimatorListenerAdapter already is exactly that.
 */
public class AnimatorListenerWrapper extends AnimatorListenerAdapter {
}
