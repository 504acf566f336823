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
		// Only statuses -3 and -1 record the URL in lastBadHtml; every other status is ignored.
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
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
