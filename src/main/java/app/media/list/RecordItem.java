/*
 * Holds one recording's number, name, description, date, local path and playlist URL, all set by
 * the constructor; afterwards only the name and playlist URL can change. getLocalPath is
 * package-private and gives the record list adapter the thumbnail file.
 */
package app.media.list;

public class RecordItem {
    private String recordNo;
    private String recordName;
    private String description;
    private String recordDate;
    private String localPath;
    private String playlistUrl;

    public RecordItem(String recordNo, String recordName, String description, String recordDate, String localPath, String playlistUrl) {
        this.recordNo = recordNo;
        this.recordName = recordName;
        this.description = description;
        this.recordDate = recordDate;
        this.localPath = localPath;
        this.playlistUrl = playlistUrl;
    }

    public String getDescription() {
        return description;
    }
    public void setRecordName(String name) {
        recordName = name;
    }
    public String getRecordDate() {
        return recordDate;
    }
    public String getRecordName() {
        return recordName;
    }
    public String getRecordNo() {
        return recordNo;
    }
    String getLocalPath() {
        return localPath;
    }
    public void setPlaylistUrl(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }
    public String getPlaylistUrl() {
        return playlistUrl;
    }
}
