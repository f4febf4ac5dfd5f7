/*
 * Inflates a web-view layout and points the web view at the publisher server's toast page for the
 * app id. It then shows the view centred in a popup over the activity's window. The context must
 * be an Activity, because the popup is anchored to its window's decor view.
 */
package com.garrolia.toast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.garrolia.bilibs.NetworkUtils;

/**
 * Shows the publisher's toast page for an app in a popup window.
 */
public class ToastAndroid {
    private final Context context;
    private final String appId;

    public ToastAndroid(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /**
     * Shows the toast; a touch outside it, or the back key, dismisses it.
     */
    public void showToast() {
        WebView webView = (WebView) LayoutInflater.from(context).inflate(R.layout.webview_popup, null)
                .findViewById(R.id.popupWindow);
        webView.loadUrl(NetworkUtils.server() + "/toast/" + appId);
        // Full width, with the height wrapping the page; the last argument makes the popup
        // focusable, which lets it receive the back key.
        PopupWindow popup = new PopupWindow(webView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
