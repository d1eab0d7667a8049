/*
 * RecyclerView adapter that binds each track of a Playlist to a row of the given layout, with a
 * title, a description and a status line. Rows come from playlist.getItem by position, and
 * setPlaylist and setCacheIndex swap the data and rebind all rows. The status text depends on
 * whether the row is the playlist's current index and on playlist.state, and falls back to the
 * CacheIndex entry for the track's uri. Taps and context-menu requests pass the row's adapter
 * position to the listeners given to the constructor.
 */
package com.mivorio.dev22397.app273762;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list: each episode's title, description and status, which is the
 * player's state on the track it plays and the episode's cache status on the others. A tap on a
 * row and a long press (its context menu) go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the row's three text views once, so binding does not search the row each time.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            status = (TextView) row.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource for each row; it must contain title_text, description_text and status_text
     * views.
     */
    private final int rowLayout;
    private Playlist playlist;
    private CacheIndex cacheIndex;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, CacheIndex cacheIndex, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheIndex = cacheIndex;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheIndex(CacheIndex cacheIndex) {
        this.cacheIndex = cacheIndex;
        notifyDataSetChanged();
    }

    /** The AudioItem of the row, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The position can be RecyclerView.NO_POSITION (-1) during a pending change, and
                // it is passed on unchecked, so listeners must cope with it.
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binding runs only for positions below getItemCount, so playlist is non-null and the item
        // exists.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String status = "";
        // The current track shows the buffering text while Preparing. In any other non-stopped
        // state it shows the playing label only when Playing, and the paused label otherwise.
        // Other rows show their cache status unless it is NONE.
        if (playlist.isCurrentIndex(position) && playlist.state == AudioService.PlaybackState.Preparing) {
            status = context.getString(R.string.buffering);
        } else if (playlist.isCurrentIndex(position) && playlist.state != AudioService.PlaybackState.Stopped) {
            status = (playlist.state == AudioService.PlaybackState.Playing ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.PAUSED).getLabel(context);
        } else if (cacheIndex != null && cacheIndex.getStatus(item.uri) != CacheItem.CacheStatus.NONE) {
            status = cacheIndex.getStatus(item.uri).getLabel(context);
        }
        holder.status.setText(status);
        // An empty status hides the view entirely (GONE), so the row keeps no space for it.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
