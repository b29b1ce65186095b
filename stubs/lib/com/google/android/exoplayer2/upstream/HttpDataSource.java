// Stand-in for ExoPlayer 2's HttpDataSource (a renderer, not served here): plain HTTP reading.
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {

        @Override
        HttpDataSource createDataSource();

        /** Request headers sent by every data source the factory creates afterwards. */
        RequestProperties getDefaultRequestProperties();
    }

    final class RequestProperties {

        private final Map<String, String> requestProperties = new HashMap<>();

        public synchronized void set(String name, String value) {
            requestProperties.put(name, value);
        }

        public synchronized Map<String, String> getSnapshot() {
            // A fresh modifiable copy each call; ExoPlayer's snapshot is unmodifiable.
            return new HashMap<>(requestProperties);
        }
    }
}
