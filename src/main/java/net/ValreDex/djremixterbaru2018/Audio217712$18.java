/*
 * Opens dialog 2 for an audio item without lookup data. It removes dialog 3, clears the pending
 * task and item, and fills the title and description from the item, leaving artist, album, year
 * and Shoutcast empty.
 */
package net.ValreDex.djremixterbaru2018;

final class Audio217712$18
		implements Runnable {
	
	final Audio217712 owner;
	final AudioItem audioItem;
	
	Audio217712$18(Audio217712 owner, AudioItem item) {
		this.owner = owner;
		this.audioItem = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackItem = null;

		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
