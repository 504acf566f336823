package net.ValreDex.djremixterbaru2018;

final class Audio218880$16 implements TrackInfoLoader.ExpandCallback
{
	final Audio218880 outer;
	final AudioItem item;

	Audio218880$16(Audio218880 paramAudio218880, AudioItem paramAudioItem)
	{
		this.outer = paramAudio218880;
		this.item = paramAudioItem;
	}

	@Override
	public final void onExpanded(TrackMetadata paramTrackMetadata)
	{
		this.outer.showTrackMetadata(this.item, paramTrackMetadata);
	}

	@Override
	public final void onLoadError(String paramString, int paramInt)
	{
		// Only codes -1 and -3 record the URL in lastBadUrl; every other code is ignored and
		// leaves the previous value.
		switch (paramInt)
		{
			default:
				return;
			case -1:
			case -3:
				outer.lastBadUrl = paramString;
				break;
		}
	}
}
