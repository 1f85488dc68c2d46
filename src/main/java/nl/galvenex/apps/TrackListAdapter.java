package nl.galvenex.apps;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track is set in bold with
 * the play or pause mark of the player's state. A tap goes to onTrackClicked, a long press opens
 * the context menu that buildContextMenu fills, followed by the rows for the track's cache and player.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

	public interface PlayableListCallbacks {
		void onTrackClicked(int position);
	}

	public interface TrackContextCallbacks {
		void buildContextMenu(ContextMenu contextMenu, int position);
	}

	private final Context context;
	private final PlayableListCallbacks playableCallbacks;
	private final TrackContextCallbacks contextCallbacks;
	private final int rowLayout;
	private Playlist playlist;

	public TrackListAdapter(Context context, PlayableListCallbacks playableCallbacks, TrackContextCallbacks contextCallbacks, Playlist playlist, int rowLayout) {
		this.context = context;
		this.playableCallbacks = playableCallbacks;
		this.contextCallbacks = contextCallbacks;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentTrack(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		AudioService.PlayerState state = playlist.playerState;
		if (current && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused)) {
			holder.indicator.setImageResource(state == AudioService.PlayerState.Playing ? R.drawable.ic_play_arrow_black_24dp : R.drawable.ic_pause_black_24dp);
			holder.indicator.setVisibility(View.VISIBLE);
		} else {
			holder.indicator.setVisibility(View.INVISIBLE);
		}
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final ImageView indicator;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			indicator = (ImageView) row.findViewById(R.id.row_indicator);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			playableCallbacks.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			contextCallbacks.buildContextMenu(menu, position);
			AudioItem item = playlist != null ? playlist.getItem(position) : null;
			if (item == null) {
				return;
			}
			// The rows onContextItemSelected acts on, by group; the item id is the position. Only a
			// remote file can be cached, so it is the one played "from cache".
			boolean cacheable = item.isRemote() && !item.source.isLive();
			if (cacheable) {
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			menu.add(cacheable ? 15 : 14, position, Menu.NONE, cacheable ? R.string.audio_context_menu_play_from_cache : R.string.audio_context_menu_play);
			boolean current = playlist.isCurrentTrack(position);
			if (current) {
				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
			}
			// The cache keeps the saved position of a remote file, so that one can be reset too.
			if (current || cacheable) {
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
			}
			if (cacheable) {
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
			}
		}
	}
}
