package nl.galvenex.apps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, the repeat and shuffle modes that decide how it
 * moves on, and the metadata that the playlist managers copy. Its id names it: two lists with the
 * same id are the same playlist, and the id's first segment is the asset folder of its tracks.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the current track moves on: a user's step, or the end of the track. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/**
	 * How a playlist was made (AUTOMATIC, from the app's resources) and, for a track, its kind:
	 * an asset, a remote file, a live stream or a feed of episodes.
	 */
	public enum Source {
		AUTOMATIC, ASSET, FILE, STREAM, FEED;

		public boolean isLive() {
			return this == STREAM;
		}
	}

	public String id;
	public String title;
	/** The folder under the assets that holds the asset tracks. */
	public String folder;
	/** The screen that owns the list, opened from the player's notification. */
	public String ownerClass;
	public Source source;
	public String author;
	public long created;
	public long modified;
	public int version;
	public String category;
	public String description;
	public String coverImage;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/** The play order while shuffling: a permutation of the item positions. */
	private int[] order;
	private volatile int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
		folder = id == null ? null : id.split("/", 2)[0];
	}

	/** Nothing to check: a playlist keeps its current index valid in setCurrentIndex. */
	static void validate() {
	}

	/** True when the track types hold a feed, which only the playlist manager can expand. */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (Source.valueOf(types[i]) == Source.FEED) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentTrack(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean matches(Object other) {
		return this == other;
	}

	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Draws a new random play order; the list itself keeps its order. */
	public synchronized void shuffle() {
		int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++) {
			int j = (int) (Math.random() * (i + 1));
			newOrder[i] = newOrder[j];
			newOrder[j] = i;
		}
		order = newOrder;
	}

	/** The item position at the given place of the play order. */
	private synchronized int positionAt(int place) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return place;
		}
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order[place];
	}

	/** The current track's place in the play order. */
	private int currentPlace() {
		for (int place = 0; place < items.size(); place++) {
			if (positionAt(place) == currentIndex) {
				return place;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order. A track that ended is repeated under ONE_TRACK;
	 * past the last track the list starts again under ALL_TRACKS and ends otherwise. Returns false
	 * when there is no next track.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int place = currentPlace() + 1;
		if (place >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			place = 0;
		}
		currentIndex = positionAt(place);
		return true;
	}

	/** Moves to the previous track of the play order; before the first, only ALL_TRACKS wraps. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int place = currentPlace() - 1;
		if (place < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				currentIndex = positionAt(0);
				return false;
			}
			place = items.size() - 1;
		}
		currentIndex = positionAt(place);
		return true;
	}

	/** The track of row i of the four track arrays. */
	private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
		return new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", files[i],
				i < types.length ? Source.valueOf(types[i]) : Source.FILE);
	}

	/** Builds a playlist from its id, modes and owner, and optionally the app's track arrays. */
	public static class Builder {
		public String id;
		public String title;
		public String ownerClass;
		public Source source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context context) {
		}

		/** Adds a track for each row of the four track arrays, as they stand. */
		public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] trackTypes = res.getStringArray(trackTypesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(entry(files, titles, descriptions, trackTypes, i));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id, title, items);
			playlist.ownerClass = ownerClass;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files, together with the
	 * time it was saved.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file that was read had been saved. */
		public long savedTimeMillis;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void read(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				savedTimeMillis = json.getLong("saved");
				playlist = fromJson(json.getJSONObject("playlist"));
			} catch (IOException | JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		public void write(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				json.put("saved", System.currentTimeMillis());
				json.put("playlist", toJson(playlist));
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				state = LoaderState.DONE;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
						.put("artist", item.artist).put("album", item.album).put("year", item.year).put("source", item.source.name()));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title).put("ownerClass", playlist.ownerClass)
					.put("source", playlist.source != null ? playlist.source.name() : null).put("author", playlist.author)
					.put("created", playlist.created).put("modified", playlist.modified).put("version", playlist.version)
					.put("category", playlist.category).put("description", playlist.description).put("coverImage", playlist.coverImage)
					.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
					.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null), track.getString("uri"),
						Source.valueOf(track.getString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
			playlist.ownerClass = json.optString("ownerClass", null);
			playlist.source = json.has("source") ? Source.valueOf(json.getString("source")) : null;
			playlist.author = json.optString("author", null);
			playlist.created = json.optLong("created");
			playlist.modified = json.optLong("modified");
			playlist.version = json.optInt("version");
			playlist.category = json.optString("category", null);
			playlist.description = json.optString("description", null);
			playlist.coverImage = json.optString("coverImage", null);
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}

	/**
	 * Makes a playlist from the app's track arrays, putting in each feed's place the episodes that
	 * it names, fetched over HTTP.
	 */
	public static class PlaylistExpander {
		public String author;
		public long created;
		public long modified;
		public int version;
		public String category;
		public String description;
		public String coverImage;
		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
					AudioItem item = entry(files, titles, descriptions, trackTypes, i);
					if (item.source == Source.FEED) {
						items.addAll(fetchEpisodes(item.uri));
					} else {
						items.add(item);
					}
				}
				if (state == PlaylistLoader.LoaderState.RUNNING) {
					state = PlaylistLoader.LoaderState.DONE;
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		/** The expanded playlist, or null when the expansion failed or was cancelled. */
		public Playlist toPlaylist() {
			if (state != PlaylistLoader.LoaderState.DONE) {
				return null;
			}
			Playlist playlist = new Playlist(id, title, items);
			playlist.source = Source.AUTOMATIC;
			playlist.author = author;
			playlist.created = created;
			playlist.modified = modified;
			playlist.version = version;
			playlist.category = category;
			playlist.description = description;
			playlist.coverImage = coverImage;
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** The items of an RSS feed that have an enclosure, as remote files. */
		private static List<AudioItem> fetchEpisodes(String feedUri) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUri).openConnection();
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String episodeTitle = null;
				String episodeDescription = null;
				String uri = null;
				boolean inItem = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if ("item".equals(tag)) {
							inItem = true;
							episodeTitle = episodeDescription = uri = null;
						} else if (inItem && "title".equals(tag)) {
							episodeTitle = parser.nextText();
						} else if (inItem && "description".equals(tag)) {
							episodeDescription = parser.nextText();
						} else if (inItem && "enclosure".equals(tag)) {
							uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						if (uri != null) {
							episodes.add(new AudioItem(episodeTitle, episodeDescription, uri, Source.FILE));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			return episodes;
		}
	}
}
