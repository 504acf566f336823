/*
 * Runnable that opens dialog 2 for the captured item with only its title and description, setting
 * artist, album, year and shoutcast fields to empty strings.
 */
package net.ValreDex.djremixterbaru2018;

final class Audio218882$18 implements Runnable {
    final Audio218882 owner;
    final AudioItem item;

    Audio218882$18(Audio218882 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // Unlike the TrackInfoListener path, the pending item is cleared here before
        // showingTrackInfo is set.
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Resetting the scroll value to 0 keeps an earlier item's position from carrying over into
        // this dialog.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
