/*
 * Immutable holder for one media list entry. The constructor copies its seventeen String arguments
 * into final fields, and each getter returns one unchanged, with no parsing, defaults or null
 * checks. Since every parameter is a String, the compiler cannot catch arguments passed in the
 * wrong order.
 */
package app.media.list;

/**
 * One entry of the media list, with the 17 fields of a list JSON object in key order. equals is
 * not overridden: the adapters find rows by identity, and M3U entries may share a MediaNo.
 */
public class MediaItem {
    private final String mediaNo, mediaName, categoryNo, categoryName, description, mediaLogo;
    private final String mediaUrl, mediaType, playerType, playerControl, openType, patternText;
    /**
     * Fields are declared in the same order as the constructor parameters and the JSON keys.
     */
    private final String staticText, linkIndex, headers, userAgent, lastUpdate;

    /**
     * Arguments must follow the list JSON key order, with mediaNo first and lastUpdate last.
     * Swapping two values still compiles and puts each value behind the wrong getter.
     */
    public MediaItem(String mediaNo, String mediaName, String categoryNo, String categoryName,
                     String description, String mediaLogo, String mediaUrl, String mediaType,
                     String playerType, String playerControl, String openType, String patternText,
                     String staticText, String linkIndex, String headers, String userAgent,
                     String lastUpdate) {
        // Each value is stored as given, so an absent key arrives here as whatever the caller
        // passed, empty or null.
        this.mediaNo = mediaNo;
        this.mediaName = mediaName;
        this.categoryNo = categoryNo;
        this.categoryName = categoryName;
        this.description = description;
        this.mediaLogo = mediaLogo;
        this.mediaUrl = mediaUrl;
        this.mediaType = mediaType;
        this.playerType = playerType;
        this.playerControl = playerControl;
        this.openType = openType;
        this.patternText = patternText;
        this.staticText = staticText;
        this.linkIndex = linkIndex;
        this.headers = headers;
        this.userAgent = userAgent;
        this.lastUpdate = lastUpdate;
    }

    public String getMediaNo() {
        return mediaNo;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getCategoryNo() {
        return categoryNo;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getDescription() {
        return description;
    }

    public String getMediaLogo() {
        return mediaLogo;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getPlayerType() {
        return playerType;
    }

    public String getPlayerControl() {
        return playerControl;
    }

    public String getOpenType() {
        return openType;
    }

    public String getPatternText() {
        return patternText;
    }

    public String getStaticText() {
        return staticText;
    }

    public String getLinkIndex() {
        return linkIndex;
    }

    public String getHeaders() {
        return headers;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }
}
