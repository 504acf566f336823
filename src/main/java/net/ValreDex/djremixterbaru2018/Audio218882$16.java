/*
 * Callback that ties one Audio218882 owner and one AudioItem to a TrackInfoLoader expand request.
 * A load error may record the failing URL on the owner, and a successful expand hands the metadata
 * to the owner's showTrackInfo.
 */
package net.ValreDex.djremixterbaru2018;

final class Audio218882$16 implements TrackInfoLoader.ExpandCallback {
    final Audio218882 owner;
    final AudioItem item;

    Audio218882$16(Audio218882 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadError(String url, int status) {
        // Only NOT_A_STATUS_PAGE and NO_PAGE keep the URL in lastBadUrl; every other status is
        // dropped silently.
        switch (status) {
            case TrackInfoLoader.NOT_A_STATUS_PAGE:
            case TrackInfoLoader.NO_PAGE:
                this.owner.lastBadUrl = url;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onExpanded(TrackMetadata metadata) {
        // The item captured at construction is passed along, so the metadata is shown against that
        // item.
        this.owner.showTrackInfo(this.item, metadata);
    }
}
