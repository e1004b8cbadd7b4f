/*
 * A RecyclerView adapter over a Playlist that may be null, in which case it shows no rows.
 * setPlaylist swaps the source and redraws every row, which is also how a change of current track
 * reaches the bold title. Each row's holder passes its click and its context-menu creation to the
 * listeners, with the adapter position.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title, with its description under it. The current track's title is bold.
 * A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * Read on every bind and not copied, so changes to the playlist show only after a notify call.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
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
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row layout must contain android.R.id.text1 and text2, which the holder looks up.
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// Reached only when getItemCount is positive, so playlist is not null here.
		AudioItem item = playlist.getItem(position);

		holder.titleView.setText(item.title);
		holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionView.setText(item.description);
		// An empty description hides the second line with GONE, so it takes no space; description
		// must not be null.
		holder.descriptionView.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(android.R.id.text1);
			descriptionView = (TextView) itemView.findViewById(android.R.id.text2);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) during a layout change, and
			// listeners receive it as it is.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
