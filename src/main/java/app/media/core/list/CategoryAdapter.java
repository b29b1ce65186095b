/*
 * Binds a fixed list of CategoryItem objects to recycled row views. Each bind rewrites the row's
 * code, name, dimming and eye state, so a reused row never shows its previous category. The hidden
 * set comes from setHiddenCategories and is checked with contains only at bind time.
 */
package app.media.core.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velmevel.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of Main's category panel (layout categorylistviewrow). Each row keeps its code in the
 * hidden CategoryNo view, which Main.VisibilityButton reads through the eye's parent row. Hidden
 * categories are drawn dimmed; "0" (all categories) has no eye.
 */
public class CategoryAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<CategoryItem> categories;
    private final int iconColor;
    /**
     * Starts empty so rows draw at full opacity before any hidden set is given.
     */
    private List<String> hiddenCategories = new ArrayList<>();

    public CategoryAdapter(Activity activity, List<CategoryItem> categories, boolean darkTheme) {
        inflater = LayoutInflater.from(activity);
        this.categories = categories;
        // Resolved once here, so a theme change needs a new adapter.
        iconColor = ContextCompat.getColor(activity, darkTheme ? R.color.colorWhite : R.color.colorDark);
    }

    /**
     * Keeps the caller's list itself, so later changes to it show after the next notify.
     */
    public void setHiddenCategories(List<String> hiddenCategories) {
        this.hiddenCategories = hiddenCategories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CategoryItem getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        // Only a null view inflates a new row; a recycled one keeps its layout and gets all of its
        // values rewritten below.
        if (currentView == null) {
            currentView = inflater.inflate(R.layout.categorylistviewrow, parent, false);
        }
        CategoryItem item = categories.get(position);
        TextView name = (TextView) currentView.findViewById(R.id.CategoryName);
        ImageView eye = (ImageView) currentView.findViewById(R.id.VisibilityButton);
        ((TextView) currentView.findViewById(R.id.CategoryNo)).setText(item.getCode());
        name.setText(item.getName());

        // Hidden rows draw at 40% opacity and shown rows at full opacity, for both the name and
        // the eye.
        float alpha = hiddenCategories.contains(item.getCode()) ? 0.4f : 1f;
        name.setAlpha(alpha);
        eye.setAlpha(alpha);
        eye.setColorFilter(iconColor);
        // INVISIBLE rather than GONE keeps the eye's space in the row layout.
        eye.setVisibility(item.getCode().equals("0") ? View.INVISIBLE : View.VISIBLE);
        return currentView;
    }
}
