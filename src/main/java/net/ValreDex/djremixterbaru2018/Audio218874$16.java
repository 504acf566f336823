/*
 * Callback for a TrackInfoLoader expansion that the activity starts for one item. A successful
 * expansion hands the metadata and that item to showTrackInfo, and a load error stores the failing
 * URL in the activity's lastBadUrl.
 */
package net.ValreDex.djremixterbaru2018;

final class Audio218874$16 implements TrackInfoLoader.ExpandCallback
{
    final Audio218874 activity;
    final AudioItem item;

    @Override
    public final void onLoadError(String url, int status)
    {
        // The URL is kept only for NO_PAGE or NOT_A_STATUS_PAGE; every other status is ignored.
        switch (status)
        {
        case TrackInfoLoader.NO_PAGE:
        case TrackInfoLoader.NOT_A_STATUS_PAGE:
            // Falls through to default, which only breaks.
            activity.lastBadUrl = url;

        default:
            break;
        }
    }

    @Override
    public final void onExpanded(TrackMetadata trackMetadata)
    {
        activity.showTrackInfo(item, trackMetadata);
    }

    Audio218874$16(Audio218874 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
