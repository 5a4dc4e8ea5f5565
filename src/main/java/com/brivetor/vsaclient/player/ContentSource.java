/*
 * Builds a Widevine DASH source afresh on each call from the URL, and sends the given pairs as
 * headers on each licence request.
 */
package com.brivetor.vsaclient.player;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;

// A DASH stream protected by Widevine; the licence server comes from the stream.
public class ContentSource extends PlayerSource {

    private final String url;
    private final KeyValuePairs licenseRequestProperties;

    public ContentSource(Context context, String userAgent, String url, KeyValuePairs licenseRequestProperties) {
        super(context, userAgent);
        this.url = url;
        this.licenseRequestProperties = licenseRequestProperties;
    }

    @Override
    MediaSource createMediaSource() {
        // setDrmHttpDataSourceFactory makes licence requests use the same HTTP factory, and so the
        // same user agent, as the manifest and segments; no licence URL is set on the item.
        return new DashMediaSource.Factory(dataSourceFactory).setDrmHttpDataSourceFactory(dataSourceFactory)
                .createMediaSource(new MediaItem.Builder().setUri(url).setDrmUuid(C.WIDEVINE_UUID)
                        .setDrmLicenseRequestHeaders(licenseRequestProperties).build());
    }
}
