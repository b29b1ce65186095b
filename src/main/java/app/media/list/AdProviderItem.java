/*
 * Immutable holder whose getName feeds AdProviderAdapter's rows and whose getUrl is the link
 * opened for that row. The id argument is dropped.
 */
package app.media.list;

/**
 * An ad provider listed in the consent form: its name and privacy policy URL (the id the consent
 * form passes is not needed).
 */
public class AdProviderItem {
    private final String name, url;

    public AdProviderItem(String id, String name, String url) {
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
