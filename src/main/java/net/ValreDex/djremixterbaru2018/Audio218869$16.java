package net.ValreDex.djremixterbaru2018;

// receives load status and the loaded track data for an item
final class Audio218869$16 implements TrackInfoLoader.ExpandCallback {
    final Audio218869 owner;
    final AudioItem item;

    Audio218869$16(Audio218869 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadError(String url, int status) {
        switch(status) {
            default:
                return;
            // only NOT_A_STATUS_PAGE and NO_PAGE keep the URL in lastBadUrl; every other status is ignored.
            case TrackInfoLoader.NOT_A_STATUS_PAGE:
            case TrackInfoLoader.NO_PAGE:
                owner.lastBadUrl = url;
                break;
        }
    }

    @Override
    public final void onExpanded(TrackMetadata metadata) {
        // passes the loaded data on together with the item this callback was made for.
        owner.showTrackInfo(item, metadata);
    }
}
