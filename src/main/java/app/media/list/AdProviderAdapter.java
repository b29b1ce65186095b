/*
 * Binds a list of AdProviderItem objects to the platform's one-line list row and shows only each
 * provider's name. The caller's list is kept rather than copied, and its positions double as item
 * ids.
 */
package app.media.list;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velmevel.android.R;

import java.util.List;

/**
 * Rows of the consent form's provider list: each shows the provider name as an underlined link.
 * The list's item click opens the URL of the provider at that position.
 */
public class AdProviderAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<AdProviderItem> providers;

    public AdProviderAdapter(Activity activity, List<AdProviderItem> providers) {
        this.activity = activity;
        this.providers = providers;
    }

    @Override
    public int getCount() {
        return providers.size();
    }

    @Override
    public AdProviderItem getItem(int position) {
        return providers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        if (currentView == null) {
            // Uses the platform simple_list_item_1 row, whose only TextView has the id text1.
            currentView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView name = (TextView) currentView.findViewById(android.R.id.text1);
        name.setText(providers.get(position).getName());
        name.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        // OR-ing the underline into the existing flags keeps the other flags, and repeating it on
        // a recycled row changes nothing.
        name.setPaintFlags(name.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        return currentView;
    }
}
