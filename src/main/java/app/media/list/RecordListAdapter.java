/*
 * Backs a list view of recordings, showing each record's texts and a thumbnail loaded from its
 * local file when that file exists. The caller's list serves as both the shown list and the
 * unfiltered one. The name filter narrows the shown list on a worker thread and replaces it on the
 * UI thread, and resetItems points back at the full list. The theme only picks the fallback logo.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RecordListAdapter extends BaseAdapter {
    private List<RecordItem> records, allRecords;
    private LayoutInflater inflater;
    private Filter activeFilter;
    private boolean darkTheme;
    private DisplayImageOptions imageOptions;

    public RecordListAdapter(Activity context, List<RecordItem> records, boolean isDarkTheme) {
        DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
        imageBuilder.cacheInMemory(true);
        imageBuilder.cacheOnDisk(true);
        imageBuilder.resetViewBeforeLoading(true);
        // Images are cached in memory and on disk and the view is reset before each load.
        imageOptions = imageBuilder.build();
        inflater=(LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.records = records;
        this.allRecords = records;
        this.darkTheme = isDarkTheme;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public RecordItem getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        RecordViewHolder holder;
        // A new row is inflated and its views looked up once, then kept in a holder in the view's
        // tag.
        if (currentView == null) {
            currentView =inflater.inflate(R.layout.recordlistlistviewrow, parent,false);
            holder = new RecordViewHolder();
            holder.recordNo = (TextView)currentView.findViewById(R.id.RecordNo);
            holder.recordName = (TextView)currentView.findViewById(R.id.RecordName);
            holder.description = (TextView)currentView.findViewById(R.id.Description);
            holder.recordLogo = (ImageView)currentView.findViewById(R.id.RecordLogo);
            holder.recordDate = (TextView)currentView.findViewById(R.id.RecordDate);
            holder.thumbUrl = (TextView)currentView.findViewById(R.id.ThumbUrl);
            holder.playlistUrl = (TextView)currentView.findViewById(R.id.PlaylistUrl);
            currentView.setTag(holder);
        }else {
            holder =(RecordListAdapter.RecordViewHolder)currentView.getTag();
        }
        // The theme logo is set on every bind, before the thumbnail, so a recycled row whose
        // record has no file on disk does not keep another record's thumbnail.
        if (darkTheme) {
            holder.recordLogo.setImageResource(R.drawable.ic_launcher_dark);
        } else {
            holder.recordLogo.setImageResource(R.drawable.ic_launcher);
        }
        RecordItem element = records.get(position);
        if (element != null) {
            holder.recordNo.setText(element.getRecordNo());
            holder.recordName.setText(element.getRecordName());
            holder.description.setText(element.getDescription());
            File imgFile = new  File(element.getLocalPath());
            if(imgFile.exists()) {
                ImageLoader.getInstance().displayImage("file://" + imgFile.getAbsolutePath(), holder.recordLogo, imageOptions);
            }
            holder.recordDate.setText(element.getRecordDate());
            holder.thumbUrl.setText(element.getLocalPath());
            holder.playlistUrl.setText(element.getPlaylistUrl());
        }
        return currentView;
    }

    /**
     * Returns the held filter and builds one only when none is held; resetItems clears it.
     */
    public Filter getNameFilter() {
        if (activeFilter == null)
            activeFilter = new RecordNameFilter();
        return activeFilter;
    }

    /**
     * records points back at the unfiltered list; rows show it on the next redraw.
     */
    public void resetItems() {
        activeFilter = null;
        records = allRecords;
    }

    /**
     * Keeps records whose name contains the constraint, ignoring case, so "news" keeps "Evening
     * News"; getRecordName must not be null. It reads the current records, so a second filtering
     * narrows the first one's result, and an empty constraint returns allRecords.
     */
    private class RecordNameFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<RecordItem> tempData = new ArrayList<>();
                String filterPattern = constraint.toString().toLowerCase();
                for(RecordItem element : records) {
                    if (element.getRecordName().toLowerCase().contains(filterPattern)) {
                        tempData.add(element);
                    }
                }
                results.values = tempData;
                results.count = tempData.size();
            }
            else{
                results.values = allRecords;
                results.count = allRecords.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // records becomes a new list with only the RecordItem entries of results.values; a
            // value that is not a List leaves it empty.
            List<RecordItem> filterdata = new ArrayList<>();
            if (results.values instanceof List) {
                for (Object object : (List<?>) results.values) {
                    if (object instanceof RecordItem) {
                        filterdata.add((RecordItem) object);
                    }
                }
            }
            records = filterdata;
            notifyDataSetChanged();
        }
    }

    private static class RecordViewHolder {
        TextView recordNo;
        TextView recordName;
        TextView description;
        ImageView recordLogo;
        TextView recordDate;
        TextView thumbUrl;
        TextView playlistUrl;
    }
}
