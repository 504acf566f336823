/*
 * Ends a pending track info request without any fetched data: it drops dialog 3, the task and the
 * pending item, and blanks artist, album, year and shoutcast before showing dialog 2 scrolled to
 * 0.
 */
package net.ValreDex.djremixterbaru2018;

// shows the track info dialog with only the item's own title and description
final class Audio218869$18 implements Runnable {
    final Audio218869 owner;
    final AudioItem item;

    Audio218869$18(Audio218869 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
