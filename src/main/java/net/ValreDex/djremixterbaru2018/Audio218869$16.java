package net.ValreDex.djremixterbaru2018;

// receives load status and the loaded track data for an item
final class Audio218869$16 implements TrackInfoLoader.ExpandCallback {
    final Audio218869 owner;
    final AudioItem item;

    Audio218869$16(Audio218869 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onLoadError(String s, int i) {
        switch(i) {
            default:
                return;
            // only codes -3 and -1 keep the message in lastBad7Html; every other code is ignored.
            case -3: 
            case -1: 
                owner.lastBad7Html = s;
                break;
        }
    }

    @Override
    public final void onExpanded(TrackMetadata trackdata) {
        // passes the loaded data on together with the item this callback was made for.
        owner.showTrackInfo(item, trackdata);
    }
}
