// Stand-in for Connect SDK 1.6's ImageInfo (cast devices, not served here): an image URL of a media item.
package com.connectsdk.core;

public class ImageInfo {
    private final String url;

    public ImageInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
