/*
 * Shows the owner's track-info dialog with only the item's title and description, leaving every
 * other field blank. It first clears the pending task and item and hides the spinner, so no lookup
 * stays marked as in progress.
 */
package com.mivorio.dev676590.app682354;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio283936 owner;
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio283936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.removeDialog(3);
		
		owner.hideRefreshSpinner();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
