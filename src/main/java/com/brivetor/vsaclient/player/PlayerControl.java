/*
 * Adapts one ExoPlayer to int getters plus play and pause; it holds no state of its own, so each
 * call reads or sets the player live.
 */
package com.brivetor.vsaclient.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

// Playback as the page sees it: milliseconds and percent as ints.
public class PlayerControl {

    private final Player player;

    PlayerControl(Player player) {
        this.player = player;
    }

    public boolean isPlaying() {
        // Reports the wish to play, not actual progress, so it is true while buffering as well.
        return player.getPlayWhenReady();
    }

    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    public int getDuration() {
        long duration = player.getDuration();
        // TIME_UNSET, as happens before the length is known, reaches the page as 0.
        return duration == C.TIME_UNSET ? 0 : (int) duration;
    }

    public int getBufferPercentage() {
        return player.getBufferedPercentage();
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public void start() {
        player.setPlayWhenReady(true);
    }
}
