// Stand-in for ExoPlayer 2's DefaultDataSource (a renderer, not served here): local files and
// content URIs are read directly, other URIs through the base (HTTP) data source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import com.google.android.exoplayer2.C;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {

    private final Context context;
    private final DataSource baseDataSource;
    private DataSource dataSource;
    private InputStream inputStream;

    public DefaultDataSource(Context context, DataSource baseDataSource) {
        this.context = context;
        this.baseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            inputStream = new FileInputStream(dataSpec.uri.getPath());
        } else if (scheme.equals("content")) {
            inputStream = context.getContentResolver().openInputStream(dataSpec.uri);
        } else {
            // Asset and raw resource URIs also land here; ExoPlayer reads those itself.
            dataSource = baseDataSource;
            return dataSource.open(dataSpec);
        }
        // The length stays unknown here; ExoPlayer's file and content sources return the number of
        // bytes to read.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource != null ? dataSource.read(buffer, offset, readLength) : inputStream.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        try {
            if (dataSource != null) {
                dataSource.close();
            } else if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            dataSource = null;
            inputStream = null;
        }
    }
}
