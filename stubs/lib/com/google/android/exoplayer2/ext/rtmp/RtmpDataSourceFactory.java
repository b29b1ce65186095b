// Stand-in for ExoPlayer 2's RTMP extension RtmpDataSourceFactory (a renderer, not served here):
// RTMP is not read here, so opening a source fails.
package com.google.android.exoplayer2.ext.rtmp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class RtmpDataSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public long open(DataSpec dataSpec) throws IOException {
                // Always fails, so RTMP playback ends in onPlayerError; the real extension
                // connects to the stream.
                throw new IOException("RTMP is not supported: " + dataSpec.uri);
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) {
                return -1;
            }

            @Override
            public void close() {
            }
        };
    }
}
