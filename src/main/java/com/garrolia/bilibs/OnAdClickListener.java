/*
 * Callback that Comercial invokes when its banner ad opens.
 */
package com.garrolia.bilibs;

/**
 * Called back when the user clicks (opens) the banner ad.
 */
public interface OnAdClickListener {
    void onAdClick();
}
