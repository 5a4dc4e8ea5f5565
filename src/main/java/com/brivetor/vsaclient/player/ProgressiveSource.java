/*
 * Builds a progressive source for a whole file URI on each call, through the shared HTTP factory,
 * and merges in any subtitle file through withSubtitles.
 */
package com.brivetor.vsaclient.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

// A media file played as it downloads, with an optional subtitle file.
public class ProgressiveSource extends PlayerSource {

    /**
     * Kept as a Uri, unlike the URL strings of the other sources, so the caller parses it.
     */
    private final Uri uri;
    private final String subtitleUrl;

    public ProgressiveSource(Context context, String userAgent, Uri uri, String subtitleUrl) {
        super(context, userAgent);
        this.uri = uri;
        this.subtitleUrl = subtitleUrl;
    }

    @Override
    MediaSource createMediaSource() {
        return withSubtitles(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri)), subtitleUrl);
    }
}
