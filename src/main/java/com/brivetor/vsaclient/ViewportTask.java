/*
 * Places the video surface in a rectangle requested by the page. The frame is anchored top-left,
 * and the surface gets the width, height and x/y offsets that SetViewPort stored on the bridge
 * before posting this task.
 */
package com.brivetor.vsaclient;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class ViewportTask implements Runnable {

    final VsaClientBridge clientBridge;

    ViewportTask(final VsaClientBridge clientBridge) {
        this.clientBridge = clientBridge;
    }

    @Override
    public void run() {
        FrameLayout.LayoutParams gravityParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        gravityParams.gravity = Gravity.TOP | Gravity.LEFT;
        clientBridge.activity.videoFrame.setLayoutParams(gravityParams);
        // The margins act as offsets from the frame's top-left corner, so x=100 and y=50 put the
        // surface 100 pixels right of it and 50 pixels down.
        ViewGroup.MarginLayoutParams surfaceParams = new ViewGroup.MarginLayoutParams(clientBridge.viewWidth, clientBridge.viewHeight);
        surfaceParams.leftMargin = clientBridge.viewX;
        surfaceParams.topMargin = clientBridge.viewY;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(surfaceParams);
        clientBridge.activity.surfaceView.setLayoutParams(layoutParams);
    }
}
