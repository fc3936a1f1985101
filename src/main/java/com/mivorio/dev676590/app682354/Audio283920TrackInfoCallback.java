/*
 * Handles a fetched TrackInfo for one AudioItem. It clears the owner's pending task references and
 * fills the track info fields, blanking artist, album and year when the result is null. It then
 * applies the fields, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class Audio283920TrackInfoCallback implements TrackInfoCallback {
	final Audio283920 owner;
	final AudioItem audioItem;
	
	Audio283920TrackInfoCallback(Audio283920 audioActivity, AudioItem audio) {
		owner = audioActivity;
		audioItem = audio;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			// A null or empty fetched title keeps the item's own title; for example, a title of ""
			// leaves audioItem.title in place.
			if (trackInfo.title != null && trackInfo.title.length() > 0) {
				owner.trackInfoTitle = trackInfo.title;
			}
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// All fields are assigned before applyTrackInfoText.
		owner.applyTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
