package net.ValreDex.djremixterbaru2018;

/**
 * Fills the track info fields for one AudioItem, then shows dialog 2.
 */
final class Audio218882$17 implements TrackInfoListener {
    final Audio218882 this$0;
    final AudioItem val$mediaUri;

    Audio218882$17(Audio218882 audio218882, AudioItem audioItem) {
        this.this$0 = audio218882;
        this.val$mediaUri = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and old values cleared before the new ones are written.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$mediaUri.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // Without track info these become empty strings rather than null.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$mediaUri.description;
        // All fields are set before showDialog(2) reads them.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
