/*
 * Lists a playlist's tracks in a RecyclerView, one row per track, reading from whatever Playlist
 * is set and treating a null playlist as empty. Rows are built from the layout resource given to
 * the constructor. Each ViewHolder wires its own row to the tap and long-press listeners, and the
 * listeners are told the row's adapter position at the time of the event. setPlaylist swaps the
 * data and rebinds every row, so the activated mark follows the current track.
 */
package com.lorlevel.nbagain.kompakdev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description) in the row layout it is given;
 * the playlist's current track is marked as activated. A tap goes to the row listener, a long
 * press opens the context menu filled by the context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/**
	 * The index comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) while a
	 * change is pending; check it before using it.
	 */
	public interface OnRowSelectedListener {
		void onRowSelected(int index);
	}

	public interface OnContextMenuListener {
		void onPopulateContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnRowSelectedListener rowListener;
	private final OnContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * Can be null; getItemCount then reports 0 and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnRowSelectedListener rowListener,
			OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.rowListener = rowListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full rebind is needed because both the rows and the current-track mark may change with
		// the new playlist.
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing false for attachToRoot makes parent supply only layout params; RecyclerView adds
		// the row itself.
		return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText((item != null) ? item.title : null);
		holder.description.setText((item != null) ? item.description : null);
		// Only the current track's row is activated, so a recycled row that showed it before is
		// cleared here.
		holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
	}

	class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			// Listeners are set once per holder and read the position at event time, so a recycled
			// row still reports its present index.
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (rowListener != null) {
				rowListener.onRowSelected(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) {
				contextMenuListener.onPopulateContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
