/*
 * Restarts playback from the beginning on the bridge's activity: it stops first, then starts again
 * at position 0.
 */
package com.brivetor.vsaclient;

class PlayTask implements Runnable {

    final VsaClientBridge clientBridge;

    PlayTask(final VsaClientBridge clientBridge) {
        this.clientBridge = clientBridge;
    }

    @Override
    public void run() {
        clientBridge.activity.stopPlayback();
        clientBridge.activity.startPlayback(0);
    }
}
