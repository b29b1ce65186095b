// Stand-in for Connect SDK 1.6's MediaInfo (cast devices, not served here): what a device is told to
// play, and what it answers back (the device shows no MIME type or description).
package com.connectsdk.core;

import java.util.ArrayList;
import java.util.List;

public class MediaInfo {
    private final String url;
    private final String title;
    private final List<ImageInfo> images;
    private final SubtitleInfo subtitleInfo;

    private MediaInfo(Builder builder) {
        url = builder.url;
        title = builder.title;
        images = new ArrayList<>(builder.images);
        subtitleInfo = builder.subtitleInfo;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public List<ImageInfo> getImages() {
        return images;
    }

    public SubtitleInfo getSubtitleInfo() {
        return subtitleInfo;
    }

    public static class Builder {
        private final String url;
        private String title;
        private final List<ImageInfo> images = new ArrayList<>();
        private SubtitleInfo subtitleInfo;

        /**
         * The MIME type is dropped here, unlike Connect SDK, whose MediaInfo keeps it for
         * getMimeType; setDescription likewise stores nothing, where the library keeps the
         * description.
         */
        public Builder(String url, String mimeType) {
            this.url = url;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        /** The icon becomes the media's only image. */
        public Builder setIcon(String iconUrl) {
            images.clear();
            images.add(new ImageInfo(iconUrl));
            return this;
        }

        public Builder setSubtitleInfo(SubtitleInfo subtitleInfo) {
            this.subtitleInfo = subtitleInfo;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
