package com.mivorio.dev676590.app682354;

/**
 * Callback once track info is fetched: dialog 3 is swapped for dialog 2.
 */
final class Audio283914$17 implements TrackInfoCallback {
	final Audio283914 owner;
	final AudioItem item;
	
	Audio283914$17(Audio283914 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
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

		// Fields are filled before refreshing and showing the dialog so it displays the new
		// values.
		owner.refreshInfoView();
		owner.showingInfo = true;
		owner.updateInfoPanel();
		owner.showDialog(2);
	}
}
