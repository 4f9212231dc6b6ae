/*
 * Shows a playlist's tracks, one row each, and builds each row's context menu. setPlaylist swaps
 * the data and redraws every row. onBindViewHolder reads the title, the description and whether
 * the row is the current track from the playlist. A row's click and its menu go through RowHolder
 * to the two listeners given to the constructor. The context menu offers entries by whether the
 * row is the current track and whether its item is cacheable.
 */
package com.rensalia.janetjacksonmadefornow;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, and offers each row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Context menu groups handled by the screens' onContextItemSelected; the item id is the row index.
    private static final int GROUP_PLAY_FROM_CACHE = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_TRACK_TO_START = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    private final Context context;
    private final OnItemClickListener clicks;
    private final OnItemMenuListener menus;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list is shown empty; setPlaylist is the only way to change it
     * after construction.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clicks, OnItemMenuListener menus, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clicks = clicks;
        this.menus = menus;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Returns null when there is no playlist; RowHolder uses this to stop building a menu for a
     * row with no item.
     */
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist can differ in length and content from the old
        // one.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder is never reached with a null
        // playlist and needs no check of its own.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        // An item with a null or empty title shows its uri instead.
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.description.setText(item.description);
        // The current row shows a play icon while playing and a pause icon while paused.
        AudioService.PlaybackState state = this.playlist.playbackState;
        // Only the current row can show the icon, and only while playback is not Stopped; every
        // other row keeps its icon space but hides it with INVISIBLE.
        if (this.playlist.isCurrent(position) && state != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes both the click and the context menu for its row's view and reports the row by
     * getAdapterPosition, read at the moment of the event.
     */
    public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.row_title);
            this.description = (TextView) itemView.findViewById(R.id.row_description);
            this.state = (ImageView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clicks.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = this.getAdapterPosition();
            // The screen's own entries are added first, even for a row with no item, so they come
            // before the adapter's entries.
            menus.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            // Every entry uses the row index as its item id. A current row that is not cacheable
            // gets play, pause, stop and back to start. A cacheable row that is not current gets
            // play, back to start and the four cache entries.
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            if (playlist.isCurrent(position)) {
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (playlist.isCurrent(position) || item.isCacheable()) {
                menu.add(GROUP_TRACK_TO_START, position, 0, R.string.audio_context_menu_track_to_start);
            }
            if (item.isCacheable()) {
                menu.add(GROUP_PLAY_FROM_CACHE, position, 0, R.string.audio_context_menu_play_from_cache);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
