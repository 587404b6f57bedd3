/*
 * Binds each item of a Playlist to an audio_list_row view for a RecyclerView. Rows are read from
 * the held playlist when they are bound, so a replaced playlist needs setPlaylist before it is
 * redrawn. A null playlist shows no rows. Listeners get the row's position at the moment of the
 * tap, not the position it had when bound.
 */
package com.alnolia.radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each item's title and description, the current one marked with the
 * playlist's playback state. A tap and a long-press go to the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface PlaylistItemListener {
		void onPlaylistItemClick(int position);
	}

	public interface PlaylistAdapterListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView state;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			state = (TextView) row.findViewById(R.id.state);
		}
	}

	private final Context context;
	private final PlaylistItemListener itemListener;
	private final PlaylistAdapterListener adapterListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistAdapterListener adapterListener,
			Playlist playlist) {
		this.context = context;
		this.itemListener = itemListener;
		this.adapterListener = adapterListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the old and new playlists are not compared.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		// position is bounded by getItemCount, so the playlist and the item are non-null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// An empty description is set to GONE so the row takes no space for it.
		holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// Every row is given the state text, but only the current item's row shows it.
		holder.state.setText(playlist.state.name());
		holder.state.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.GONE);

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// getAdapterPosition is read at click time, so a row that moved after binding
				// reports where it is now. While the row is being removed it reports NO_POSITION,
				// which is -1.
				itemListener.onPlaylistItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				adapterListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
	}
}
