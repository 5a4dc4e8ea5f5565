/*
 * Builds a PlayReady SmoothStreaming source on each call; licence requests go through the same
 * user-agent HTTP factory as the manifest and fragments.
 */
package com.brivetor.vsaclient.player;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

// A SmoothStreaming stream protected by PlayReady; the licence server comes from the stream.
public class ResourceSource extends PlayerSource {

    private final String url;
    /**
     * An EmptyParams map, so no extra licence headers are sent unless the caller has put some into
     * it.
     */
    private final EmptyParams licenseRequestProperties;

    public ResourceSource(Context context, String userAgent, String url, EmptyParams licenseRequestProperties) {
        super(context, userAgent);
        this.url = url;
        this.licenseRequestProperties = licenseRequestProperties;
    }

    @Override
    MediaSource createMediaSource() {
        // The headers set on the item go out with each licence request, and no licence URL is set
        // here.
        return new SsMediaSource.Factory(dataSourceFactory).setDrmHttpDataSourceFactory(dataSourceFactory)
                .createMediaSource(new MediaItem.Builder().setUri(url).setDrmUuid(C.PLAYREADY_UUID)
                        .setDrmLicenseRequestHeaders(licenseRequestProperties).build());
    }
}
