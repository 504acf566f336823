package net.ValreDex.djremixterbaru2018;

/**
 * Receives the expand result for one AudioItem.
 */
final class Audio218882$16 implements TrackInfoLoader.ExpandCallback {
    final Audio218882 this$0;
    final AudioItem val$mediaUri;

    Audio218882$16(Audio218882 audio218882, AudioItem audioItem) {
        this.this$0 = audio218882;
        this.val$mediaUri = audioItem;
    }

    @Override
    public final void onLoadError(String html, int errType) {
        // Only error types -3 and -1 keep the page html in lastBadHtml; every other type is
        // dropped silently.
        switch (errType) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onExpanded(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$mediaUri, trackMetadata);
    }
}
