// Stand-in for ExoPlayer 2's DefaultDataSourceFactory (a renderer, not served here).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.baseDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
    }
}
