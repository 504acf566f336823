/*
 * Handles a finished track-info lookup for one audio item. It removes dialog 3, clears the pending
 * task and item, and takes title and description from the item. Artist, album and year come from
 * the result, or become empty strings when the result is null. It then opens dialog 2 with
 * trackInfoScrollY reset to 0.
 */
package net.ValreDex.djremixterbaru2018;

final class Audio217712$17
		implements TrackInfoListener {
	
	final Audio217712 owner;
	final AudioItem audioItem;
	
	Audio217712$17(Audio217712 owner, AudioItem item) {
		this.owner = owner;
		this.audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo newInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = audioItem.title;
		
		if (newInfo != null) {
			owner.trackInfoArtist = newInfo.artist;
			owner.trackInfoAlbum = newInfo.album;
			owner.trackInfoYear = newInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		// All fields are set before showDialog(2), so the dialog sees the new values.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		
		owner.gettingTrackItem = null;
		owner.showDialog(2);
	}
}
