/*
 * Receives the track info for one item and shows it. It removes dialog 3, drops the activity's
 * trackInfoTask reference and fills the activity's track info fields from the item and the result.
 * It then resets scrolling, marks the info as showing, clears the pending item and shows dialog 2.
 */
package net.ValreDex.djremixterbaru2018;

final class Audio218874$17 implements TrackInfoListener
{
    final Audio218874 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; the
        // shoutcast field is always emptied.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }

    Audio218874$17(Audio218874 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
