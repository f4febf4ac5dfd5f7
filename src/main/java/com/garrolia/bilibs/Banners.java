/*
 * Fetches an HTML banners page from the publisher server on a background thread and renders it in
 * a WebView made at construction. onPostExecute loads the page and sets the ready flag only when
 * an answer came back. Until then showBanners does nothing; afterwards it shows the view in one
 * full-screen dialog, built on first use and reused.
 */
package com.garrolia.bilibs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

/**
 * Fetches the publisher's banners page for a key in the background and holds it in its own
 * WebView.
 */
public class Banners extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final String key;
    private final boolean xlarge;
    private final WebView webView;
    private boolean bannersReady = false;
    private Dialog dialog = null;

    public Banners(Context context, String key, boolean xlarge) {
        this.context = context;
        this.key = key;
        this.xlarge = xlarge;
        webView = new WebView(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return null;
        }
        // For key k on a large screen the path is /banners/k?xlarge=true; with no network no
        // request is made and the page stays null.
        return NetworkUtils.request("/banners/" + key + "?xlarge=" + xlarge, null);
    }

    @Override
    protected void onPostExecute(String page) {
        if (page != null) {
            webView.loadDataWithBaseURL(NetworkUtils.server(), page, "text/html", "utf-8", null);
            bannersReady = true;
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean isBannersReady() {
        return bannersReady;
    }

    /**
     * Shows the banners full screen; the back key closes them.
     */
    public void showBanners() {
        if (!bannersReady) {
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
            dialog.setContentView(webView);
        }
        dialog.show();
    }
}
