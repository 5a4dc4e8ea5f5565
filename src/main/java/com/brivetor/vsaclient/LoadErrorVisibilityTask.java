/*
 * Shows or hides the connection-error screen on the UI thread; a non-zero flag shows it and zero
 * sets it to GONE, after which the back key is sent to the page again.
 */
package com.brivetor.vsaclient;

import android.view.View;

class LoadErrorVisibilityTask implements Runnable {

    final VsaClientBridge clientBridge;
    final int visibility;

    LoadErrorVisibilityTask(final VsaClientBridge clientBridge, int visibility) {
        this.clientBridge = clientBridge;
        this.visibility = visibility;
    }

    @Override
    public void run() {
        if (visibility != 0) {
            clientBridge.activity.connectError.setVisibility(View.VISIBLE);
        } else {
            clientBridge.activity.connectError.setVisibility(View.GONE);
        }
    }
}
