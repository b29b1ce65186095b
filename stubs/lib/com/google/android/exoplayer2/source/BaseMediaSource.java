// Stand-in for ExoPlayer 2's BaseMediaSource (a renderer, not served here): plain, no decoding.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public abstract class BaseMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void prepareSource() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            byte[] buffer = new byte[4096];
            // There is one read and its result is ignored; ExoPlayer's sources keep loading and
            // parse the media.
            dataSource.read(buffer, 0, buffer.length);
        } finally {
            dataSource.close();
        }
    }
}
