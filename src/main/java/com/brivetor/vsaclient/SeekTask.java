package com.brivetor.vsaclient;

class SeekTask implements Runnable {

    final VsaClientBridge clientBridge;
    final long position;

    /**
     * The position is in milliseconds, and startPlayback begins the new player there.
     */
    SeekTask(final VsaClientBridge clientBridge, long position) {
        this.clientBridge = clientBridge;
        this.position = position;
    }

    @Override
    public void run() {
        // A new player from the position, so that a new subtitle setting takes effect too.
        clientBridge.activity.releasePlayer(false);
        clientBridge.activity.startPlayback(position);
    }
}
