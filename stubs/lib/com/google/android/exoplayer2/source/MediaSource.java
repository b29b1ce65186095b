// Stand-in for ExoPlayer 2's MediaSource (a renderer, not served here): plain, no decoding.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Opens the source's URI through its data source factory and reads its first bytes; throws when
     * that fails. The player calls it on a background thread.
     */
    void prepareSource() throws IOException;
}
