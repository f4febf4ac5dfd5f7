// Stand-in for Google Mobile Ads (not served here, and its ad service can't be reached): only
// what the app calls. It serves no real ads.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
