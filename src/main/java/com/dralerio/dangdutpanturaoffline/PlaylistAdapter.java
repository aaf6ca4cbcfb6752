/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the playlist the adapter
 * holds, which setPlaylist can swap at any time. onBindViewHolder marks the row of the playlist's
 * current track. Each RowHolder turns its row's tap or long-press menu into a call on the two
 * listeners given at construction, passing the row's adapter position.
 */
package com.dralerio.dangdutpanturaoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist's tracks, one row layout each (its TextView android.R.id.text1 holds the
 * title); the current track's row is activated and bold. A tap and a row's context menu go to
 * the listeners with the row's adapter position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row, which may be RecyclerView.NO_POSITION (-1)
     * while the row is leaving the list.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the owner fill the long-press menu of the row at the given adapter position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is rebound, because the new playlist may differ in length, order and current
     * track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, null when there is none. */
    public AudioItem getItem(int position) {
        // Positions outside 0..size-1 give null, so a NO_POSITION (-1) from a listener call is
        // handled here.
        return ((playlist != null) && (position >= 0) && (position < playlist.size())) ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist also keeps onBindViewHolder, which uses playlist without a
        // null check, from being called.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentTrack(position);
        // Row layouts can style the activated state, for example with a background selector.
        holder.itemView.setActivated(current);
        // title is null when rowLayout has no android.R.id.text1; such rows show only the
        // activated state.
        if (holder.title != null) {
            holder.title.setText((item != null) ? item.title : "");
            // Both typefaces are set on every bind, so a recycled row that was bold before is
            // reset.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * An inner (non-static) class, so its callbacks can reach the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
