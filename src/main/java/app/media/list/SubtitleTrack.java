/*
 * Immutable holder of four Strings, set once in the constructor and returned unchanged by the
 * getters. Nothing is checked, and this class does not distinguish a local path from a URL.
 */
package app.media.list;

/**
 * A subtitle the cast controller can offer: its name, its URL (or absolute path for a local
 * file), and the headers and user agent to fetch it with.
 */
public class SubtitleTrack {
    private final String name, url, headers, userAgent;

    public SubtitleTrack(String name, String url, String headers, String userAgent) {
        this.name = name;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getHeaders() {
        return headers;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
