/*
 * Runs the same display steps as the track info listener when no track info is available. Only the
 * item's title and description are kept, every other text field is emptied, and then dialog 2 is
 * shown.
 */
package net.ValreDex.djremixterbaru2018;

final class Audio218874$18 implements Runnable
{
    final Audio218874 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio218874$18(Audio218874 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
