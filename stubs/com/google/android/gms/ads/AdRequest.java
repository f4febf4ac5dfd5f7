// Stand-in for Google Mobile Ads (not served here, and its ad service can't be reached): only
// what the app calls. It serves no real ads.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
