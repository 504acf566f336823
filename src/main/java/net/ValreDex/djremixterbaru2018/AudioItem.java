/*
 * Describes one playlist track by its url and TrackType plus optional tags, and passes it between
 * components as a Parcel. For playback comparisons a track is identified by type and url, not by
 * its tags. A shared empty instance stands in for no track.
 */
package net.ValreDex.djremixterbaru2018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For a bundled track, url is the file name inside the playlist's asset
 * folder; for the other types it is the track's address.
 */
public class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem("", TrackType.FILE);

	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public String url;
	public TrackType trackType;

	public AudioItem(String url, TrackType trackType) {
		this.url = url;
		this.trackType = trackType;
	}

	/** A shared placeholder that is the same as no real track. */
	public static AudioItem empty() {
		return (EMPTY);
	}

	/** Whether the URL means something outside the app, so that sharing names it. */
	public boolean isShareableUrl() {
		// A bundled track is never shareable even when it has a url, because the url only names a
		// file inside the app's assets.
		return (!isAsset() && url != null && url.length() > 0);
	}

	/** Whether the track is a remote file that the download cache can keep. */
	public boolean isDownloadable() {
		return (trackType == TrackType.FILE);
	}

	public boolean isAsset() {
		return (trackType == TrackType.ASSET);
	}

	public boolean isSameAs(AudioItem other) {
		// Tags are ignored, so two items with the same type and url match even if their titles
		// differ; a null url matches nothing, not even another null url.
		return (other != null && trackType == other.trackType && url != null && url.equals(other.url));
	}

	/** Whether both are the same track; null is the same as nothing but null. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// a == b covers two nulls and the same object; otherwise a.isSameAs(b) handles a null b.
		return (a == b || (a != null && a.isSameAs(b)));
	}

	@Override
	public int describeContents() {
		return (0);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		// The type is written by its enum name so createFromParcel can rebuild it with valueOf;
		// the order of writes must match the reads below.
		out.writeString(trackType.name());
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()));
			item.title = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.description = in.readString();

			return (item);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return (new AudioItem[size]);
		}
	};
}
