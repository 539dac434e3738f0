/*
 * Binds each playlist entry to a row of the given layout: the title and a status label built from
 * two sources, the playlist's current item and playback state and the download cache's state for
 * the item's uri. The playlist and the cache can each be replaced at any time, and either setter
 * rebinds every row. Rows pass taps and context-menu requests to the two listeners, giving the
 * row's adapter position.
 */
package com.mivorio.dev245803.app671607;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item, with its title and its play or cache state. A tap reports the row's
 * position; a long press opens the row's context menu through the ContextMenuListener.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemId);
    }

    /**
     * Used only to inflate rows and to resolve each status label's text.
     */
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    /**
     * May be null, in which case every item starts from NONE and can never show as downloaded.
     */
    private AdapterDataHolder cache;

    public PodcastListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                              Playlist playlist, AdapterDataHolder cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(AdapterDataHolder cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The position comes from getItemCount, so it stays within the playlist's size.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // The label comes from the CacheState's getLabel, resolved against the adapter's context.
        holder.status.setText(getState(position, item).getLabel(context));
    }

    /** The player's state for the current item, else the cache's, with a finished download shown as such. */
    private CacheItem.CacheState getState(int position, AudioItem item) {
        // The cache's state is read first because the playing branch below keeps STREAMING: a
        // current, playing item whose cache says STREAMING shows STREAMING, and any other cache
        // state shows PLAYING.
        CacheItem.CacheState state = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
        if (playlist.isCurrent(position) && playlist.playbackState == AudioService.PlaybackState.Playing) {
            return state == CacheItem.CacheState.STREAMING ? state : CacheItem.CacheState.PLAYING;
        }
        if (playlist.isCurrent(position) && playlist.playbackState == AudioService.PlaybackState.Paused) {
            return CacheItem.CacheState.PAUSED;
        }
        // For an item that is not current, or not playing or paused, a file on disk wins unless a
        // download of it is still running. For example, a cache state of ERROR with a file present
        // shows DOWNLOADED.
        if (cache != null && cache.hasFile(item.uri) && state != CacheItem.CacheState.DOWNLOADING) {
            return CacheItem.CacheState.DOWNLOADED;
        }
        // A playing, streaming or paused state left in the cache for a row that is not the playing
        // or paused current item is shown as STOPPED. Every other state, NONE included, passes
        // through unchanged.
        return state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING
                || state == CacheItem.CacheState.PAUSED ? CacheItem.CacheState.STOPPED : state;
    }

    /**
     * An inner (non-static) class, so each holder can reach the adapter's two listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title_text);
            status = (TextView) view.findViewById(R.id.status_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The adapter position is the value that arrives as itemId.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
