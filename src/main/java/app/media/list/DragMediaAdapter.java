/*
 * Shows media entries in a draggable list by keeping two parallel lists: the drag library's Pair
 * entries, which give each row its id, and MediaItem objects, which give the row's content at the
 * same position. Both start as the caller's lists, which also serve as the unfiltered copies. A
 * filter narrows both together on a worker thread, takeOver installs them on the UI thread and
 * setItemList hands the drag entries to the library, while resetItems returns to the unfiltered
 * pair. Row taps are not handled here but broadcast with the row's index in the unfiltered list.
 */
package app.media.list;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.velmevel.android.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DragMediaAdapter extends DragItemAdapter<Pair<Long, String>, DragMediaAdapter.DragViewHolder> {
    /**
     * layoutRes is inflated for every row; dragHandleId and dragOnLongPress are passed unchanged
     * to the library's ViewHolder constructor.
     */
    private int layoutRes, dragHandleId;
    private boolean darkTheme, dragOnLongPress;
    /**
     * items and media are the lists shown now, allItems and allMedia the unfiltered ones; entry i
     * of items belongs to entry i of media, and the filters rely on that pairing.
     */
    private ArrayList<Pair<Long, String>> items, allItems;
    private List<MediaItem> media, allMedia;
    private Context context;
    private Filter activeFilter;
    private boolean editMode = false;
    /**
     * Media numbers that count as favorites, both for the heart icon and for the favorite filter;
     * empty until setFavorites, so no row is a favorite at first.
     */
    private List<String> favorites = new ArrayList<>();
    private TextView emptyView;
    private DisplayImageOptions imageOptions;

    /**
     * dragItems and mediaItems are kept by reference as both the current and the unfiltered lists.
     * They must have equal length and matching order.
     */
    public DragMediaAdapter(Context context, ArrayList<Pair<Long, String>> dragItems, List<MediaItem> mediaItems,
                            int layoutId, int grabHandleId, boolean dragOnLong, TextView nodata, boolean isDarkTheme) {
        // Images are cached in memory and on disk and the view is reset before each load; one
        // options object serves every row.
        DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
        imageBuilder.cacheInMemory(true);
        imageBuilder.cacheOnDisk(true);
        imageBuilder.resetViewBeforeLoading(true);
        imageOptions = imageBuilder.build();
        this.context=context;
        this.items=dragItems;
        this.allItems=dragItems;
        this.media = mediaItems;
        this.allMedia = mediaItems;
        this.layoutRes=layoutId;
        this.dragHandleId=grabHandleId;
        this.dragOnLongPress=dragOnLong;
        this.emptyView=nodata;
        this.darkTheme = isDarkTheme;
        // Hands the drag entries to the library, whose mItemList then supplies ids and bind
        // positions.
        setItemList(dragItems);
    }

    /**
     * Kept by reference and read at bind and filter time; nothing here redraws the rows, so a
     * change shows on the next bind or filtering.
     */
    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
    }
    /**
     * Read only in onBindViewHolder, so it shows once rows are bound again.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public long getUniqueItemId(int position) {
        // The row id is the Pair's Long key, and a null key gives 0; entry (42, name) gets id 42.
        Pair<Long, String> item = mItemList.get(position);
        return item.first != null ? item.first : 0;
    }

    @NonNull
    @Override
    public DragMediaAdapter.DragViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new DragMediaAdapter.DragViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DragViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        try {
            // media is read at the position the library binds from its own list, so the two must
            // stay aligned; any exception below is printed and leaves the row partly filled.
            MediaItem element = media.get(position);
            holder.context=context;
            holder.position = holder.getAdapterPosition();
            if (editMode) {
                holder.dragLogo.setVisibility(View.VISIBLE);
            } else {
                holder.dragLogo.setVisibility(View.GONE);
            }
            // Each theme has its own icon set, and the drawable id is also stored as the view's
            // tag so the icon shown can be read back from the view.
            if (darkTheme) {
                holder.dragLogo.setImageResource(R.drawable.ic_updown_white_24dp);
                holder.dragLogo.setTag(R.drawable.ic_updown_white_24dp);
            } else {
                holder.dragLogo.setImageResource(R.drawable.ic_updown_blue_24dp);
                holder.dragLogo.setTag(R.drawable.ic_updown_blue_24dp);
            }
            // In edit mode the favorite button is INVISIBLE rather than GONE, so it keeps its
            // space beside the visible drag handle.
            if (editMode) {
                holder.favoriteButton.setVisibility(View.INVISIBLE);
            } else {
                holder.favoriteButton.setVisibility(View.VISIBLE);
            }
            // Filled heart when favorites holds the row's media number, outline otherwise;
            // favorites ["12"] and media number "12" give the filled icon.
            if (darkTheme) {
                if (favorites.contains(element.getMediaNo())) {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_white_24);
                } else {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_24);
                }
            } else {
                if (favorites.contains(element.getMediaNo())) {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_blue_24dp);
                } else {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_blue_24dp);
                }
            }
            // The launcher icon is set on every bind so a row with an empty logo URL does not keep
            // a recycled row's image.
            if (darkTheme) {
                holder.mediaLogo.setImageResource(R.drawable.ic_launcher_dark);
                holder.mediaLogo.setTag(R.drawable.ic_launcher_dark);
            } else {
                holder.mediaLogo.setImageResource(R.drawable.ic_launcher);
                holder.mediaLogo.setTag(R.drawable.ic_launcher);
            }
            // getMediaLogo must not be null. An empty string keeps the placeholder.
            if (!element.getMediaLogo().equals("")) {
                ImageLoader.getInstance().displayImage(element.getMediaLogo(), holder.mediaLogo, imageOptions);
            }
            holder.mediaNo.setText(element.getMediaNo());
            holder.mediaName.setText(element.getMediaName());
            holder.description.setText(element.getDescription());
            holder.mediaDate.setText(element.getLastUpdate());
            holder.mediaUrl.setText(element.getMediaUrl());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Caches the row's views once; the library calls onItemClicked and onItemLongClicked below for
     * this row.
     */
    class DragViewHolder extends DragItemAdapter.ViewHolder {
        ImageView dragLogo, favoriteButton, mediaLogo;
        TextView mediaNo, mediaName, description, mediaDate, mediaUrl;
        int position = 0;
        Context context;

        DragViewHolder(final View itemView) {
            super(itemView, dragHandleId, dragOnLongPress);
            dragLogo = (ImageView) itemView.findViewById(R.id.DragLogo);
            favoriteButton = (ImageView) itemView.findViewById(R.id.FavoriteButton);
            mediaLogo = (ImageView) itemView.findViewById(R.id.MediaLogo);
            mediaNo = (TextView) itemView.findViewById(R.id.MediaNo);
            mediaName = (TextView) itemView.findViewById(R.id.MediaName);
            description = (TextView) itemView.findViewById(R.id.Description);
            mediaDate = (TextView) itemView.findViewById(R.id.MediaDate);
            mediaUrl = (TextView) itemView.findViewById(R.id.MediaUrl);
        }

        // Broadcasts the item's position in the unfiltered list to the media list receiver
        @Override
        public void onItemClicked(View view) {
            // position indexes the possibly filtered media list. It is translated to the index of
            // the first equal element in allMedia, and nothing is sent if there is none. For
            // example, filtered row 0 that is entry 5 of allMedia broadcasts position 5. It is read
            // at click time, as rows move without a rebind; a row waiting for its rebind sends nothing.
            position = getAdapterPosition();
            if (position > -1 && position < media.size()) {
                MediaItem element = media.get(position);
                int unfilteredPosition = allMedia.indexOf(element);
                if (unfilteredPosition > -1) {
                    Intent intent = new Intent();
                    intent.setAction(context.getPackageName() + ".receiver.MediaList");
                    intent.putExtra("onItem", "Clicked");
                    intent.putExtra("position", unfilteredPosition);
                    context.sendBroadcast(intent);
                }
            }
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Same translation and broadcast as a click, with onItem set to LongClicked. It
            // returns true whether or not anything was sent, so the long press always counts as
            // handled.
            position = getAdapterPosition();
            if (position > -1 && position < media.size()) {
                MediaItem element = media.get(position);
                int unfilteredPosition = allMedia.indexOf(element);
                if (unfilteredPosition > -1) {
                    Intent intent = new Intent();
                    intent.setAction(context.getPackageName() + ".receiver.MediaList");
                    intent.putExtra("onItem", "LongClicked");
                    intent.putExtra("position", unfilteredPosition);
                    context.sendBroadcast(intent);
                }
            }
            return true;
        }
    }

    /**
     * All three getters share activeFilter, which each getter replaces when it holds another kind.
     */
    public Filter getTagFilter() {
        // A repeated call hands back the same instance, so Filter can drop a queued request of
        // that kind when a newer one arrives.
        if (!(activeFilter instanceof DragTagFilter))
            activeFilter = new DragTagFilter();
        return activeFilter;
    }

    public Filter getDragFilter() {
        if (!(activeFilter instanceof DragTextFilter))
            activeFilter = new DragTextFilter();
        return activeFilter;
    }

    public Filter getFavoriteFilter() {
        if (!(activeFilter instanceof DragFavoriteFilter))
            activeFilter = new DragFavoriteFilter();
        return activeFilter;
    }

    // Drops the current filter and restores the unfiltered lists, the drag list's with them
    public void resetItems() {
        // Clearing activeFilter makes the next getter build a new filter; setItemList gives the
        // library the unfiltered drag entries again, matching media.
        activeFilter = null;
        items = allItems;
        media = allMedia;
        setItemList(items);
    }

    // Takes over, on the UI thread, both lists that a filter narrowed on its worker thread
    @SuppressWarnings("unchecked")
    private void takeOver(Object values) {
        // Only the Pair of drag entries and media items built by a filter is taken; any other
        // value leaves both lists as they are. The unchecked casts rely on the filters building
        // exactly that Pair.
        if (values instanceof Pair) {
            items = ((Pair<ArrayList<Pair<Long, String>>, List<MediaItem>>) values).first;
            media = ((Pair<ArrayList<Pair<Long, String>>, List<MediaItem>>) values).second;
        }
    }

    /**
     * Keeps rows whose category string, split on '|', has an element equal to the lower-cased
     * constraint; with categories "news|sport", "sport" keeps the row and "spo" does not. It walks
     * the current media, so one filtering narrows whatever an earlier one left until resetItems.
     */
    private class DragTagFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            if (constraint != null && constraint.length()!= 0) {
                ArrayList<Pair<Long, String>> tempList=new ArrayList<>();
                List<MediaItem> tempData = new ArrayList<>();
                String filterPattern = constraint.toString().toLowerCase();
                // index follows the loop so items.get(index) takes the drag entry paired with
                // element. With four rows of which rows 1 and 3 match, both new lists get entries
                // 1 and 3 and count is 2.
                int index = -1;
                for(MediaItem element : media) {
                    List<String> elementTags = Arrays.asList(element.getCategoryNo().split("\\|"));
                    index++;
                    if(elementTags.contains(filterPattern)){
                        tempList.add(items.get(index));
                        tempData.add(element);
                    }
                }
                // Both lists are handed to publishResults, which takes them over on the UI thread.
                results.values = new Pair<>(tempList, tempData);
                results.count = tempData.size();
            }
            else{
                results.values = allMedia;
                results.count = media.size();
            }
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // On the UI thread the lists are swapped, the library gets the new drag entries, the
            // rows are redrawn, and the empty view shows exactly when count is 0.
            takeOver(results.values);
            setItemList(items);
            notifyDataSetChanged();
            if(results.count == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The constraint's text is not used: any non-empty constraint keeps rows whose media number is
     * in favorites, with the same index pairing as the tag filter.
     */
    private class DragFavoriteFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            if (constraint != null && constraint.length() != 0) {
                ArrayList<Pair<Long, String>> tempList=new ArrayList<>();
                List<MediaItem> tempData = new ArrayList<>();
                int index = -1;
                for (MediaItem element : media) {
                    index++;
                    if (favorites.contains(element.getMediaNo())) {
                        tempList.add(items.get(index));
                        tempData.add(element);
                    }
                }
                results.values = new Pair<>(tempList, tempData);
                results.count = tempData.size();
            } else {
                results.values = allMedia;
                results.count = media.size();
            }
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            takeOver(results.values);
            setItemList(items);
            notifyDataSetChanged();
            if(results.count == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps rows whose name, description or URL contains the constraint, ignoring case, so "news"
     * matches the name "World News"; each of the three getters must return non-null, as each is
     * lower-cased.
     */
    private class DragTextFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            if (constraint != null && constraint.length()!=0) {
                ArrayList<Pair<Long, String>> tempList = new ArrayList<>();
                List<MediaItem> tempData = new ArrayList<>();
                String filterPattern = constraint.toString().toLowerCase();
                int index = -1;
                for(MediaItem element : media) {
                    index++;
                    if (element.getMediaName().toLowerCase().contains(filterPattern)
                            || element.getDescription().toLowerCase().contains(filterPattern)
                            || element.getMediaUrl().toLowerCase().contains(filterPattern)) {
                        tempList.add(items.get(index));
                        tempData.add(element);
                    }
                }
                results.values = new Pair<>(tempList, tempData);
                results.count = tempData.size();
            }
            else{
                results.values = allMedia;
                results.count = allMedia.size();
            }
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            takeOver(results.values);
            setItemList(items);
            notifyDataSetChanged();
            if(results.count == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
