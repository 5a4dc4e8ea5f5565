/*
 * Puts the video back to full-screen layout on the UI thread. The frame fills its parent and
 * centres its content, and the surface fills the frame with no margins, which replaces the
 * rectangle that ViewportTask sets.
 */
package com.brivetor.vsaclient;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class DefaultViewportTask implements Runnable {

    final VsaClientBridge clientBridge;

    DefaultViewportTask(final VsaClientBridge clientBridge) {
        this.clientBridge = clientBridge;
    }

    @Override
    public void run() {
        FrameLayout.LayoutParams gravityParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        gravityParams.gravity = Gravity.CENTER;
        clientBridge.activity.videoFrame.setLayoutParams(gravityParams);

        ViewGroup.MarginLayoutParams surfaceParams = new ViewGroup.MarginLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceParams.leftMargin = 0;
        surfaceParams.topMargin = 0;
        // Wrapping the margin params carries the zero margins into the FrameLayout params that the
        // surface receives.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(surfaceParams);
        clientBridge.activity.surfaceView.setLayoutParams(layoutParams);

    }
}
