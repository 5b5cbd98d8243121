package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: calls are accepted and nothing is sent.
 */
public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void dispatchLocalHits() {
    }
}
