/*
 * Binds a Playlist to a RecyclerView: the item count and each row's text come from the playlist,
 * and a tap or a context-menu request on a row goes to one of the two listeners with the row's
 * adapter position. setPlaylist swaps the source and redraws every row, which also moves the bold
 * title to the new playlist's current index. The playlist and both listeners are used without null
 * checks, so all three must be set before rows are bound or touched.
 */
package com.elvezo.inc.psm;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, inflated from the row layout the screen names. The row shows the
 * item's title and description, with the title in bold on the playlist's current item.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }


    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing records which rows differ between the two playlists, so every row is rebound;
        // without this the old rows and the old count stay on screen.
        notifyDataSetChanged();
    }


    /**
     * The item at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }


    @Override
    public int getItemCount() {
        return playlist.size();
    }


    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still gives the row its layout params.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }


    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Only the row whose position equals the current index is bold, e.g. current index 2 makes
        // row 2 bold and every other row normal.
        boolean current = (position == playlist.getCurrentIndex());
        holder.titleView.setText(item.title);
        // The typeface is set on every bind, not only for the current row, because a recycled
        // holder keeps whatever weight it had last.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
    }


    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.title);
            descriptionView = row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }


        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // changing; it is passed to the listener unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }


        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
