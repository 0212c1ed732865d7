/*
 * Shows the shared Playlist object directly rather than a copy. Each bind asks the playlist for
 * the row's title and whether it is current. Changes made to that playlist in place show up only
 * after the owner notifies the adapter; setPlaylist swaps the whole list and redraws every row.
 * Taps and context menu requests are passed to the two listeners with the row's adapter position.
 */
package com.zalnoren.chleh2018;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, the current one in bold behind a play mark. A tap and a long press (the
 * row's context menu) are passed on with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnPlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnPlaylistItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnPlaylistItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root view must be a TextView, since each row is one text view.
        return new ViewHolder((TextView) inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so getItem does not return null
        // here.
        boolean current = playlist.isCurrent(position);
        String title = playlist.getItem(position).title;
        holder.text.setText(current ? "\u25B6 " + title : title);
        holder.text.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView text;

        ViewHolder(TextView view) {
            super(view);
            text = view;
            view.setOnClickListener(this);
            // This also makes the row long-clickable, so a long press opens its context menu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while rows are being
            // changed; the listener gets that value as it is.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
