/*
 * Base of the source classes: each subclass keeps its own URL and builds a new MediaSource
 * whenever createMediaSource is called, using the HTTP factory made here with the caller's user
 * agent. The context is kept for VsaPlayer, which builds its track selector and player with it.
 */
package com.brivetor.vsaclient.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

// What VsaPlayer needs from a source. Main's source types: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other.
public abstract class PlayerSource {

    final Context context;
    final HttpDataSource.Factory dataSourceFactory;

    PlayerSource(Context context, String userAgent) {
        this.context = context;
        this.dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }

    abstract MediaSource createMediaSource();

    // The subtitle file, when there is one, merged in as a side-loaded text track.
    MediaSource withSubtitles(MediaSource mediaSource, String subtitleUrl) {
        // Only an exact empty string skips subtitles; a null subtitleUrl would fail at toLowerCase
        // below.
        if ("".equals(subtitleUrl)) {
            return mediaSource;
        }
        // Only a .srt ending, in any case, picks SubRip; any other URL, such as a.vtt, is read as
        // WebVTT.
        String mimeType = subtitleUrl.toLowerCase().endsWith(".srt") ? MimeTypes.APPLICATION_SUBRIP : MimeTypes.TEXT_VTT;
        MediaItem.Subtitle subtitle = new MediaItem.Subtitle(Uri.parse(subtitleUrl), mimeType, null, C.SELECTION_FLAG_DEFAULT);
        // The merged source plays the media and the text track side by side, and the subtitle file
        // is fetched through the same factory.
        return new MergingMediaSource(mediaSource,
                new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(subtitle, C.TIME_UNSET));
    }
}
