/*
 * Immutable pair read by CategoryAdapter: getCode fills and tests the row's CategoryNo tag and
 * getName its visible label. Neither value is checked for null.
 */
package app.media.core.list;

/**
 * A category of the media list: its code (the CategoryNo tag, "0" for all categories) and its
 * name. The last two constructor strings are passed empty by every caller and are not kept.
 */
public class CategoryItem {
    private final String code, name;

    public CategoryItem(String code, String name, String unused1, String unused2) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
