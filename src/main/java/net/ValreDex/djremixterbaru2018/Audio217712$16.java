package net.ValreDex.djremixterbaru2018;

final class Audio217712$16
		implements TrackInfoLoader.ExpandCallback {
	
	final Audio217712 owner;
	final AudioItem audioItem;
	
	Audio217712$16(Audio217712 owner, AudioItem item) {
		this.owner = owner;
		this.audioItem = item;
	}
	
	@Override
	public final void onLoadError(String url, int status) {
		// Only NOT_A_STATUS_PAGE and NO_PAGE record the URL in lastBadUrl; every other status is ignored.
		switch (status) {
		case TrackInfoLoader.NOT_A_STATUS_PAGE:
		case TrackInfoLoader.NO_PAGE:
			owner.lastBadUrl = url;
			break;

		default:
			break;
		}
	}
	
	@Override
	public final void onExpanded(TrackMetadata metadata) {
		// Passes on the item captured at construction.
		owner.showTrackInfo(audioItem, metadata);
	}
}
