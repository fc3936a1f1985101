package com.mivorio.dev676590.app682354;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio283914$18 implements Runnable {
	final Audio283914 owner;
	final AudioItem item;
	
	Audio283914$18(Audio283914 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.stopRefreshSpinner();

		// Runs before showingInfo is set, unlike the path with track info.
		owner.updateInfoPanel();

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;

		owner.refreshInfoView();
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
