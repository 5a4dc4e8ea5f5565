/*
 * Owns one ExoPlayer made for one PlayerSource and relays its events: states as the 1 to 5 codes,
 * errors and cues to every PlaybackListener, and sizes to the one VideoSizeListener. Callers add
 * listeners, set a surface and any start position, then prepare; setPlayWhenReady decides whether
 * it runs once ready. PlayerControl gives the page the same player. Once release is called the
 * instance is spent, so playing again needs a new VsaPlayer.
 */
package com.brivetor.vsaclient.player;

import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;

public class VsaPlayer implements Player.Listener {

    private final PlayerSource source;
    private final DefaultTrackSelector trackSelector;
    private final SimpleExoPlayer player;
    private final PlayerControl playerControl;
    /**
     * Never emptied: each listener added hears every later event, in the order the listeners were
     * added.
     */
    private final List<PlaybackListener> playbackListeners = new ArrayList<>();
    /**
     * Just one is held; setting another replaces it, and null turns size reports off.
     */
    private VideoSizeListener videoSizeListener;

    public VsaPlayer(PlayerSource source) {
        this.source = source;
        trackSelector = new DefaultTrackSelector(source.context);
        player = new SimpleExoPlayer.Builder(source.context).setTrackSelector(trackSelector).build();
        // Registered at build time, before prepare, so no state change of this player goes
        // unheard.
        player.addListener(this);
        playerControl = new PlayerControl(player);
    }

    public void addPlaybackListener(PlaybackListener listener) {
        playbackListeners.add(listener);
    }

    public void setVideoSizeListener(VideoSizeListener listener) {
        videoSizeListener = listener;
    }

    // Reports preparing, then loads the source from the position that seekTo gave.
    public void prepare() {
        // ExoPlayer has no preparing state, so 2 is sent here by hand before the source is set.
        notifyState(2);
        // Passing false keeps that seek position; true would restart at 0.
        player.setMediaSource(source.createMediaSource(), false);
        player.prepare();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void setSurface(Surface surface) {
        player.setVideoSurface(surface);
    }

    public void clearSurface() {
        player.clearVideoSurface();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void release() {
        player.release();
    }

    // Types: 0 video, 1 audio, 2 text. Index -1 turns that type off, 0 takes its default track.
    public void setSelectedTrack(int type, int index) {
        // Any type other than 0 or 1 falls through to text.
        int trackType = type == 0 ? C.TRACK_TYPE_VIDEO : type == 1 ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == trackType) {
                // Every renderer of the type is disabled for a negative index and enabled
                // otherwise; clearing its overrides drops any pinned track, so any index of 0 or
                // more gives the default.
                parameters.setRendererDisabled(i, index < 0).clearSelectionOverrides(i);
            }
        }
        trackSelector.setParameters(parameters);
    }

    // ExoPlayer's idle, buffering, ready and ended are 1, 3, 4 and 5 here.
    @Override
    public void onPlaybackStateChanged(int state) {
        // Adding 1 shifts ExoPlayer's 2 to 4 into 3 to 5; idle is special-cased because 1 + 1
        // would read as preparing.
        notifyState(state == Player.STATE_IDLE ? 1 : state + 1);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        for (PlaybackListener listener : playbackListeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onCues(List<Cue> cues) {
        for (PlaybackListener listener : playbackListeners) {
            listener.onCues(cues);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (videoSizeListener != null) {
            videoSizeListener.onVideoSizeChanged(videoSize.width, videoSize.height,
                    videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
        }
    }

    private void notifyState(int state) {
        for (PlaybackListener listener : playbackListeners) {
            // playWhenReady is read at notify time, so each listener gets the current wish to play
            // alongside the state.
            listener.onStateChanged(player.getPlayWhenReady(), state);
        }
    }
}
