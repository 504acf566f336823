package net.ValreDex.djremixterbaru2018;

final class Audio218882$18 implements Runnable {
    final Audio218882 this$0;
    final AudioItem val$mediaUri;

    Audio218882$18(Audio218882 audio218882, AudioItem audioItem) {
        this.this$0 = audio218882;
        this.val$mediaUri = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Unlike the TrackInfoListener path, the pending item is cleared here before
        // showingTrackInfo is set.
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$mediaUri.title;
        // Only the item's title and description are shown; other fields stay blank.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$mediaUri.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
