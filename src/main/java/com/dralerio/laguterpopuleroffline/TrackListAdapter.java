/*
 * Binds each row to the playlist item at its position and shows a play or pause icon only on the
 * row at the playlist's current index, chosen by the playlist's playback state. The playlist can
 * be swapped at any time or be null, and a null playlist shows no rows. Each row holder passes its
 * adapter position to the click and context menu listeners, so they index into the same playlist
 * the adapter shows.
 */
package com.dralerio.laguterpopuleroffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in rows of the given layout: title, description, and on the current
 * track an icon for its playback state. A tap plays the track through OnTrackClickListener; a long
 * press opens the context menu that OnTrackContextMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * Not final: setPlaylist replaces it, and it may be null.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, since nothing tells which items differ between the old and new
		// playlist.
		notifyDataSetChanged();
	}

	/**
	 * The track at the position, or null when there is none.
	 */
	public AudioItem getItem(int position)
	{
		// With three tracks, positions 0 to 2 give an item and 3 or -1 give null.
		if((playlist == null) || (position < 0) || (position >= playlist.size()))
			return(null);

		return(playlist.getItem(position));
	}

	@Override
	public int getItemCount()
	{
		return(playlist != null ? playlist.size() : 0);
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return(new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false)));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem audioItem = getItem(position);

		holder.titleView.setText(audioItem != null ? audioItem.title : "");
		holder.descriptionView.setText(audioItem != null ? audioItem.description : "");

		// Binding only happens while getItemCount is above 0, which needs a playlist, so it is not
		// null here; other rows hide the icon so a recycled row does not keep one.
		if(position == playlist.getCurrentIndex())
		{
			// Paused shows the pause drawable; every other state shows the play drawable.
			holder.stateView.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			holder.stateView.setVisibility(View.VISIBLE);
		}
		else
			holder.stateView.setVisibility(View.GONE);
	}

	/**
	 * An inner class, so its handlers reach the adapter's listeners.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView descriptionView;
		final ImageView stateView;

		TrackViewHolder(View view)
		{
			super(view);

			titleView = (TextView)view.findViewById(R.id.row_title);
			descriptionView = (TextView)view.findViewById(R.id.row_description);
			stateView = (ImageView)view.findViewById(R.id.row_state);

			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// During layout changes the position can be NO_POSITION (-1); the listener gets it as
			// is, and getItem returns null for it.
			if(clickListener != null)
				clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			if(contextMenuListener != null)
				contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
