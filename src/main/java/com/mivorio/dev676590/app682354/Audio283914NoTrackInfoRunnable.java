/*
 * Clears the owner's pending info request, closes dialog 3 and stops the refresh spinner. It then
 * fills the info fields from the item, with artist, album, year and Shoutcast blanked, and opens
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev676590.app682354;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio283914NoTrackInfoRunnable implements Runnable {
	final Audio283914 owner;
	final AudioItem item;
	
	Audio283914NoTrackInfoRunnable(Audio283914 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.infoTask = null;
		owner.pendingInfoItem = null;
		owner.removeDialog(3);

		owner.stopRefreshSpinner();

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;

		owner.infoScrollY = 0;
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
