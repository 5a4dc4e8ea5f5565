package com.brivetor.vsaclient;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the error overlay when a load fails. After a page loads, VisibilityCheckTask decides
 * between the web UI and the load-error screen.
 */
class MainWebViewClient extends WebViewClient {

    final Main activity;

    MainWebViewClient(final Main activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Waits 50 ms before checking the page title. The Handler binds to the looper of the
        // thread delivering this callback.
        new Handler().postDelayed(new VisibilityCheckTask(this), 50);
    }
    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // A failed favicon request does not count as a connection error.
        if (!failingUrl.toLowerCase().contains("favicon.ico")) {
            activity.connectError.setVisibility(View.VISIBLE);
        }

    }
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only the page itself counts as a connection error, and a failed favicon request does not.
        if (request.isForMainFrame() && !request.getUrl().toString().toLowerCase().contains("favicon.ico")) {
            activity.connectError.setVisibility(View.VISIBLE);
        }
    }
}
