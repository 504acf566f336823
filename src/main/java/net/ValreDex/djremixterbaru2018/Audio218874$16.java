package net.ValreDex.djremixterbaru2018;

final class Audio218874$16 implements TrackInfoLoader.ExpandCallback
{
    final Audio218874 activity;
    final AudioItem item;

    @Override
    public final void onLoadError(String html, int tracksFound)
    {
        // HTML is kept only for -1 or -3; every other count is ignored.
        switch (tracksFound)
        {
        case -1:
        case -3:
            activity.lastBadHtml = html;

        default:
            break;
        }
    }

    @Override
    public final void onExpanded(TrackMetadata trackMetadata)
    {
        // The metadata is applied to the item this callback was created for.
        activity.showTrackInfo(item, trackMetadata);
    }

    Audio218874$16(Audio218874 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
