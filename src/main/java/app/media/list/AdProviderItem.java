package app.media.list;

/**
 * An ad provider listed in the consent form: its id, name and privacy policy URL.
 */
public class AdProviderItem {
    private final String id, name, url;

    public AdProviderItem(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
