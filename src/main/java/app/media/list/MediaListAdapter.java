/*
 * Backs a plain list view of media entries, with each MediaItem field in its own text view and a
 * logo loaded by URL. The caller's list serves as both the shown list and the unfiltered one. A
 * filter built on demand narrows the shown list on a worker thread, and its publishResults
 * replaces that list on the UI thread and redraws. resetItems drops the filter and points back at
 * the unfiltered list.
 */
package app.media.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmevel.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MediaListAdapter extends BaseAdapter
{
    /**
     * media is what getCount, getItem and getView read; allMedia is the caller's list and is never
     * replaced.
     */
    private List<MediaItem> media, allMedia;
    private LayoutInflater inflater;
    private Filter activeFilter;
    /**
     * Media numbers kept by the favorite filter; empty until setFavorites.
     */
    private List<String> favorites = new ArrayList<>();
    private DisplayImageOptions imageOptions;

    public MediaListAdapter(Activity context, List<MediaItem> mediaList) {
        // The launcher icon stands in for an empty URI, during loading and after a failure; images
        // are cached in memory and on disk.
        DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
        imageBuilder.showImageForEmptyUri(R.drawable.ic_launcher);
        imageBuilder.showImageOnLoading(R.drawable.ic_launcher);
        imageBuilder.showImageOnFail(R.drawable.ic_launcher);
        imageBuilder.cacheInMemory(true);
        imageBuilder.cacheOnDisk(true);
        imageBuilder.resetViewBeforeLoading(true);
        imageOptions = imageBuilder.build();
        inflater=(LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        media=mediaList;
        allMedia=mediaList;
    }

    /**
     * Clearing activeFilter lets the next getter build a fresh filter; media points at the
     * unfiltered list again and rows show it on the next redraw.
     */
    public void resetItems() {
        activeFilter = null;
        media = allMedia;
    }

    public int getCount()
    {
        return media.size();
    }

    public MediaItem getItem(int position) {
        return media.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View currentView, ViewGroup parent)
    {
        MediaViewHolder holder;
        // A new row is inflated and its views looked up once, then kept in a holder in the view's
        // tag; a recycled row gets them back from the tag.
        if (currentView == null)
        {
            currentView =inflater.inflate(R.layout.menumedialistlistviewrow, parent,false);
            holder = new MediaViewHolder();
            holder.mediaNo = (TextView)currentView.findViewById(R.id.MediaNo);
            holder.mediaName = (TextView)currentView.findViewById(R.id.MediaName);
            holder.categoryNo = (TextView)currentView.findViewById(R.id.CategoryNo);
            holder.categoryName = (TextView)currentView.findViewById(R.id.CategoryName);
            holder.description = (TextView)currentView.findViewById(R.id.Description);
            holder.mediaLogo = (ImageView)currentView.findViewById(R.id.MediaLogo);
            holder.mediaUrl = (TextView)currentView.findViewById(R.id.MediaUrl);
            holder.playerType = (TextView)currentView.findViewById(R.id.PlayerType);
            holder.playerControl = (TextView)currentView.findViewById(R.id.PlayerControl);
            holder.openType = (TextView)currentView.findViewById(R.id.OpenType);
            holder.patternText = (TextView)currentView.findViewById(R.id.PatternText);
            holder.staticText = (TextView)currentView.findViewById(R.id.StaticText);
            holder.linkIndex = (TextView)currentView.findViewById(R.id.LinkIndex);
            holder.headers = (TextView)currentView.findViewById(R.id.Headers);
            holder.userAgent = (TextView)currentView.findViewById(R.id.UserAgent);
            holder.lastUpdate = (TextView)currentView.findViewById(R.id.LastUpdate);
            currentView.setTag(holder);
        }
        else
        {
            holder =(MediaViewHolder)currentView.getTag();
        }
        MediaItem element = media.get(position);
        // A null element skips the filling and returns the row as it is.
        if (element != null)
        {
            holder.mediaNo.setText(element.getMediaNo());
            holder.mediaName.setText(element.getMediaName());
            holder.categoryNo.setText(element.getCategoryNo());
            holder.categoryName.setText(element.getCategoryName());
            holder.description.setText(element.getDescription());
            // getMediaLogo must not be null. An empty URL shows the launcher icon directly instead
            // of loading one.
            if (!element.getMediaLogo().equals("")) {
                ImageLoader.getInstance().displayImage(element.getMediaLogo(), holder.mediaLogo, imageOptions);
            } else {
                holder.mediaLogo.setImageResource(R.drawable.ic_launcher);
            }
            holder.mediaUrl.setText(element.getMediaUrl());
            holder.playerType.setText(element.getPlayerType());
            holder.playerControl.setText(element.getPlayerControl());
            holder.openType.setText(element.getOpenType());
            holder.patternText.setText(element.getPatternText());
            holder.staticText.setText(element.getStaticText());
            holder.linkIndex.setText(element.getLinkIndex());
            holder.headers.setText(element.getHeaders());
            holder.userAgent.setText(element.getUserAgent());
            holder.lastUpdate.setText(element.getLastUpdate());
        }
        return currentView;
    }

    /**
     * Kept by reference; the favorite filter reads it when it runs.
     */
    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
    }

    /**
     * Each getter returns the filter already held, whatever its kind, and builds its own kind only
     * when none is held.
     */
    public Filter getFavoriteFilter() {
        if (activeFilter == null)
            activeFilter = new MediaFavoriteFilter();
        return activeFilter;
    }

    public Filter getTagFilter() {
        if (activeFilter == null)
            activeFilter = new MediaTagFilter();
        return activeFilter;
    }

    public Filter getTextFilter() {
        if (activeFilter == null)
            activeFilter = new MediaTextFilter();
        return activeFilter;
    }

    /**
     * Keeps items whose category string, split on '|', has an element equal to the constraint with
     * case kept: "news|sport" matches "sport" but not "Sport". It reads the current media, so a
     * filtering narrows an earlier result until resetItems.
     */
    private class MediaTagFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<MediaItem> tempData = new ArrayList<>();
                String filterPattern = constraint.toString();
                for(MediaItem element : media) {
                    List<String> elementTags = Arrays.asList(element.getCategoryNo().split("\\|"));
                    if (elementTags.contains(filterPattern)) {
                        tempData.add(element);
                    }
                }
                results.values = tempData;
                results.count = tempData.size();
            }
            else{
                results.values = allMedia;
                results.count = media.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // media becomes a new list holding only the MediaItem entries of results.values, even
            // when that value is allMedia; a value that is not a List leaves it empty.
            List<MediaItem> filterdata = new ArrayList<>();
            if (results.values instanceof List) {
                for (Object object : (List<?>) results.values) {
                    if (object instanceof MediaItem) {
                        filterdata.add((MediaItem) object);
                    }
                }
            }
            media = filterdata;
            notifyDataSetChanged();
        }
    }

    /**
     * The constraint's text is not used: any non-empty constraint keeps items whose media number
     * is in favorites.
     */
    private class MediaFavoriteFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<MediaItem> tempData = new ArrayList<>();
                for (MediaItem element : media) {
                    if (favorites.contains(element.getMediaNo())) {
                        tempData.add(element);
                    }                }
                results.values = tempData;
                results.count = tempData.size();
            }
            else{
                results.values = allMedia;
                results.count = media.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            List<MediaItem> filterdata = new ArrayList<>();
            if (results.values instanceof List) {
                for (Object object : (List<?>) results.values) {
                    if (object instanceof MediaItem) {
                        filterdata.add((MediaItem) object);
                    }
                }
            }
            media = filterdata;
            notifyDataSetChanged();
        }
    }

    /**
     * Case-insensitive substring match on name and description only, so "live" keeps an item
     * described as "Live from the studio"; both getters must return non-null.
     */
    private class MediaTextFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<MediaItem> tempData = new ArrayList<>();
                String filterPattern = constraint.toString().toLowerCase();
                for(MediaItem element : media) {
                    if (element.getMediaName().toLowerCase().contains(filterPattern) ||
                            element.getDescription().toLowerCase().contains(filterPattern)) {
                        tempData.add(element);
                    }
                }
                results.values = tempData;
                results.count = tempData.size();
            }
            else{
                results.values = allMedia;
                results.count = media.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            List<MediaItem> filterdata = new ArrayList<>();
            if (results.values instanceof List) {
                for (Object object : (List<?>) results.values) {
                    if (object instanceof MediaItem) {
                        filterdata.add((MediaItem) object);
                    }
                }
            }
            media = filterdata;
            notifyDataSetChanged();
        }
    }

    /**
     * Row views found once at inflation and kept in the row's tag.
     */
    private static class MediaViewHolder {
        TextView mediaNo;
        TextView mediaName;
        TextView categoryNo;
        TextView categoryName;
        TextView description;
        ImageView mediaLogo;
        TextView mediaUrl;
        TextView playerType;
        TextView playerControl;
        TextView openType;
        TextView patternText;
        TextView staticText;
        TextView linkIndex;
        TextView headers;
        TextView userAgent;
        TextView lastUpdate;
    }
}
