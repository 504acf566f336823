package net.ValreDex.djremixterbaru2018;

final class Audio218880$16 implements TrackInfoLoader.ExpandCallback
{
	final Audio218880 outer;
	final AudioItem item;

	Audio218880$16(Audio218880 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onExpanded(TrackMetadata metadata)
	{
		this.outer.showTrackMetadata(this.item, metadata);
	}

	@Override
	public final void onLoadError(String url, int status)
	{
		// Only NO_PAGE and NOT_A_STATUS_PAGE record the URL in lastBadUrl; every other status is ignored and
		// leaves the previous value.
		switch (status)
		{
			default:
				return;
			case TrackInfoLoader.NO_PAGE:
			case TrackInfoLoader.NOT_A_STATUS_PAGE:
				outer.lastBadUrl = url;
				break;
		}
	}
}
