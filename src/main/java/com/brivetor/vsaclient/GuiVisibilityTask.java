/*
 * Shows or hides the web interface on the UI thread: any non-zero flag makes the WebView visible,
 * and zero sets it to GONE so it also leaves the layout.
 */
package com.brivetor.vsaclient;

import android.view.View;

class GuiVisibilityTask implements Runnable {

    final VsaClientBridge clientBridge;
    final int visibility;

    GuiVisibilityTask(final VsaClientBridge clientBridge, int visibility) {
        this.clientBridge = clientBridge;
        this.visibility = visibility;
    }

    @Override
    public void run() {
        if (visibility != 0)
            clientBridge.activity.webView.setVisibility(View.VISIBLE);
        else
            clientBridge.activity.webView.setVisibility(View.GONE);
    }
}
