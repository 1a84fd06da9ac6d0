/*
 * Feeds a RecyclerView from a Playlist. onCreateViewHolder inflates the given layout and wires
 * each row to its holder, and onBindViewHolder fills the holder's three text views for a position.
 * The two setters swap the playlist or the cache manager and then redraw every row. Row taps and
 * context-menu requests are turned into adapter positions and handed to the two listeners.
 */
package co.velledex.sinhalamp3songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the layout it is given: each row's title, description and
 * its state in the audio cache. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Adds nothing to the inherited EpisodeClickListener; onClick calls its onItemClick with the
     * row's adapter position.
     */
    public interface AdapterClickListener extends RecyclerItemListeners.EpisodeClickListener {
    }

    public interface AdapterContextMenuListener extends RecyclerItemListeners.EpisodeContextMenuListener {
    }

    private final LayoutInflater inflater;
    private final AdapterClickListener clickListener;
    private final AdapterContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;
    private AudioCacheManager cacheManager;

    public PlaylistAdapter(Context context, AdapterClickListener clickListener,
                           AdapterContextMenuListener contextMenuListener, Playlist playlist,
                           AudioCacheManager cacheManager, int rowLayoutId) {
        // The inflater is taken once from the context and reused for every row created later.
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, because both the size and the contents may
        // differ.
        notifyDataSetChanged();
    }

    public void setCacheManager(AudioCacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null instead of throwing when no playlist is set; any position is passed
        // straight to Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, so onBindViewHolder is never reached without a
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is taken as non-null here, which getItemCount ensures by reporting 0 rows
        // otherwise.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        CacheItem.CacheState state = cacheManager != null ? cacheManager.getStatus(item.uri)
                : CacheItem.CacheState.NONE;
        // Example: the current row with cache state NONE and playbackState not Stopped shows
        // playbackState.name(); any other row, or a cached track, shows the cache state's text.
        if (state == CacheItem.CacheState.NONE && playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            holder.status.setText(playlist.playbackState.name());
        } else {
            holder.status.setText(state.getText(holder.status.getContext()));
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's present position, so rows that moved after
            // binding still report the right index.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu for the long-pressed row's present position.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
