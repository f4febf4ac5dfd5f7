// Stand-in for Google Analytics (not served here, and its service can't be reached): only what the
// app calls. Hits are written to the log and sent nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance = null;

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here, unlike the library, which uses it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
