// Stand-in for ExoPlayer 2's DataSource (a renderer, not served here): reads the bytes behind a URI.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {

    /** Common type of the factories the media sources are built with. */
    interface Factory {

        DataSource createDataSource();
    }

    /** Returns the length in bytes, or C.LENGTH_UNSET when it is not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
