/*
 * Shows the tracks of one Playlist in a RecyclerView and reports taps and long presses, as adapter
 * positions, to two listeners the owner supplies. setPlaylist swaps the playlist and redraws every
 * row, and a null playlist shows no rows.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track with its title and description; the playlist's current track is marked. A tap
 * selects the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            name = (TextView) row.findViewById(R.id.track_name);
            description = (TextView) row.findViewById(R.id.track_description);
        }
    }

    private final Context context;
    private final TrackSelectListener trackSelectListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    PlaylistAdapter(Context context, TrackSelectListener trackSelectListener,
                    ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.trackSelectListener = trackSelectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, so the new playlist's current-track highlight is
        // drawn too.
        notifyDataSetChanged();
    }

    /**
     * Null for no playlist or for an out-of-range position, through Playlist.getItem's index
     * check.
     */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(
                LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
        // Listeners are attached once per holder rather than per bind, and they read the holder's
        // position when fired, so recycled rows report the track they show now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while data changes, and
                // the listener gets it as is.
                trackSelectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // Setting this listener is what makes the row offer a context menu on long press; the menu
        // items come from the listener.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Rows are bound only for positions below getItemCount, so playlist is non-null here and
        // the item exists.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.name.setText(item.title);
        // The weight and the background are set on every bind, current or not, so a recycled row
        // does not keep an old highlight.
        holder.name.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }
}
