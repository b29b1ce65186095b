// Stand-in for ExoPlayer 2's DashMediaSource (a renderer, not served here): plain, no decoding; the
// manifest is opened, its chunks are not loaded.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource extends BaseMediaSource {

    private DashMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        super(uri, manifestDataSourceFactory);
    }

    public static final class Factory {

        private final DataSource.Factory manifestDataSourceFactory;

        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public DashMediaSource createMediaSource(Uri manifestUri) {
            // The manifest is never parsed, so any readable URI becomes ready; ExoPlayer fails on
            // a malformed one.
            return new DashMediaSource(manifestUri, manifestDataSourceFactory);
        }
    }
}
