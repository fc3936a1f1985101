package com.mivorio.dev676590.app682354;

/**
 * Callback once track info is fetched: dialog 3 is swapped for dialog 2.
 */
final class Audio283914TrackInfoCallback implements TrackInfoCallback {
	final Audio283914 owner;
	final AudioItem item;
	
	Audio283914TrackInfoCallback(Audio283914 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.infoTask = null;
		owner.pendingInfoItem = null;
		owner.removeDialog(3);

		owner.stopRefreshSpinner();

		owner.infoTitle = item.title;
		// Without info, artist, album and year are blanked; the Shoutcast field is always cleared.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;

		// Fields are filled before showing the dialog, which opens scrolled to the top, so it
		// displays the new values.
		owner.infoScrollY = 0;
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
