/*
 * Binds each row's title and description views to the track at that position and marks the current
 * track with the activated state. Rows read the playlist at bind time, so after setPlaylist, or
 * after the current index changes, the list needs a notify call to redraw. A null playlist shows
 * no rows.
 */
package net.ValreDex.djremixterbaru2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist a row per track in the screen's row layout, the current track activated. A tap
 * on a row goes to the item click listener; a long press opens the context menu that the context
 * menu listener builds.
 */
public class PlaylistAdapter<T extends AudioItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void buildItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full reload: every row is rebound against the new list.
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	@SuppressWarnings("unchecked")
	public T getItem(int position) {
		return (playlist != null ? (T) playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount() {
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Anonymous subclass, because RecyclerView.ViewHolder is abstract.
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
		};

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is looked up at tap time rather than at bind time, so it follows
				// later moves. It can be RecyclerView.NO_POSITION (-1), for which getItem returns
				// null.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// As with clicks, the listener gets the live adapter position, which can be -1.
				contextMenuListener.buildItemContextMenu(menu, holder.getAdapterPosition());
			}
		});

		return (holder);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The row layout must contain row_title and row_description views.
		AudioItem item = playlist.getItem(position);

		((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
		((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
