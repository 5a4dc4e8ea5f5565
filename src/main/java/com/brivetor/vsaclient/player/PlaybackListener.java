package com.brivetor.vsaclient.player;

import java.util.List;

public interface PlaybackListener {

    // States: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended.
    void onStateChanged(boolean playWhenReady, int state);

    /**
     * Receives the errors the player raises.
     */
    void onError(Exception e);

    /**
     * The raw list is the cues now showing, empty when none show.
     */
    void onCues(List cues);
}
