/*
 * A Runnable that stops playback on the activity held by the bridge.
 */
package com.brivetor.vsaclient;

class StopTask implements Runnable {

    final VsaClientBridge clientBridge;

    StopTask(final VsaClientBridge clientBridge) {
        this.clientBridge = clientBridge;
    }

    @Override
    public void run() {
        clientBridge.activity.stopPlayback();
    }
}
