/*
 * Read-only holder of a title, URL, description and index, all set once by the constructor; the
 * index is a boxed Integer, so it may be null.
 */
package app.media.list;

public class ItemInfo {
    private String url;
    private String title;
    private String description;
    private Integer index;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Integer getIndex() {
        return index;
    }

    public ItemInfo(String title, String url, String description, Integer index) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.index = index;
    }
}
