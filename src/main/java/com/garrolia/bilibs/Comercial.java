/*
 * Builds the banner ad view for an activity, sets its size and ad unit, and starts its load. It
 * forwards the ad's open event to the listener set through setOnAdClickListener. The constructor
 * does nothing, so getComercial returns null until initAdMob has run.
 */
package com.garrolia.bilibs;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The banner ad.
 */
public class Comercial {
    private AdView adView = null;
    private OnAdClickListener onAdClickListener = null;

    public Comercial(Context context) {
        // The banner is built for the activity that initAdMob is given.
    }

    public void initAdMob(Activity activity, AdSize adSize, String adUnitId) {
        adView = new AdView(activity);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                // The listener is read when the ad opens, so one set after initAdMob still takes
                // effect; with none set the event is dropped.
                if (onAdClickListener != null) {
                    onAdClickListener.onAdClick();
                }
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void setOnAdClickListener(OnAdClickListener onAdClickListener) {
        this.onAdClickListener = onAdClickListener;
    }

    public View getComercial() {
        return adView;
    }
}
