/*
 * Wraps an HLS URL in a source built on the base class's HTTP factory, then passes it through
 * withSubtitles, which returns it unchanged when subtitleUrl is empty.
 */
package com.brivetor.vsaclient.player;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

// An HLS stream, with an optional subtitle file.
public class HlsSource extends PlayerSource {

    private final String url;
    private final String subtitleUrl;

    public HlsSource(Context context, String userAgent, String url, String subtitleUrl) {
        super(context, userAgent);
        this.url = url;
        this.subtitleUrl = subtitleUrl;
    }

    @Override
    MediaSource createMediaSource() {
        // subtitleUrl must not be null; only an empty string means no subtitles.
        return withSubtitles(new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url)), subtitleUrl);
    }
}
