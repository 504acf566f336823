package net.ValreDex.djremixterbaru2018;

// invoked when track info has been retrieved
final class Audio218869$17 implements TrackInfoListener {
    final Audio218869 owner;
    final AudioItem item;

    Audio218869$17(Audio218869 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    /**
     * a null result still shows the dialog, with artist, album and year blank so nothing carries
     * over from an earlier track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
