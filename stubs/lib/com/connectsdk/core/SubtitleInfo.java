// Stand-in for Connect SDK 1.6's SubtitleInfo (cast devices, not served here): a subtitle track's URL,
// MIME type (the device shows no label or language).
package com.connectsdk.core;

public class SubtitleInfo {
    private final String url;
    private final String mimeType;

    private SubtitleInfo(Builder builder) {
        url = builder.url;
        mimeType = builder.mimeType;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public static class Builder {
        private final String url;
        private String mimeType;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Label and language are dropped here, unlike Connect SDK's SubtitleInfo, which keeps both
         * for its getters.
         */
        public Builder setLabel(String label) {
            return this;
        }

        public Builder setLanguage(String language) {
            return this;
        }

        public SubtitleInfo build() {
            return new SubtitleInfo(this);
        }
    }
}
