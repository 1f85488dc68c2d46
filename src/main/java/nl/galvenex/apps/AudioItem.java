package nl.galvenex.apps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The source tells the kind of track: an asset in the playlist's folder,
 * a remote file, a live stream or a feed that expands into its episodes.
 */
public class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem("", "", "", Playlist.Source.FILE);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Playlist.Source source;

	public AudioItem(String title, String description, String uri, Playlist.Source source) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.source = source;
	}

	/** The shared item that stands for no track. */
	static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null or both name the same track. */
	static boolean isSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	boolean isSameAs(AudioItem other) {
		return other != null && source == other.source && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	boolean hasUri() {
		return uri != null && uri.length() > 0;
	}

	boolean isAsset() {
		return source == Playlist.Source.ASSET;
	}

	boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Playlist.Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
