package com.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service: no analytics SDK is on hand, so events are only written to
 * the log.
 */
public class AnalyticsWrapper {

    private static final String TAG = "AnalyticsWrapper";

    /**
     * params may be null.
     */
    public static void sendEvent(String name, String label, Map<String, String> params) {
        Log.d(TAG, name + " / " + label + (params != null ? " " + params : ""));
    }
}
