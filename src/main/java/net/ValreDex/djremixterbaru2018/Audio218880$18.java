/*
 * Shows dialog 2 with only the item's title and description and every other track-info field
 * blank, after closing dialog 3 and clearing the pending lookup and item.
 */
package net.ValreDex.djremixterbaru2018;

final class Audio218880$18 implements Runnable
{
	final Audio218880 outer;
	final AudioItem item;

	Audio218880$18(Audio218880 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
