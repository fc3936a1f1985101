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
		Audio283920 audioActivity = (Audio283920) owner;
		// Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, the artist, album
		// and year are blanked.
		audioActivity.trackInfoTask = null;
		audioActivity.gettingTrackInfo = null;
		audioActivity.removeDialog(3);
		audioActivity.resetTrackInfo();
		audioActivity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			// An empty metadata title falls back to the playlist title.
			if (trackInfo.title != null && trackInfo.title.length() > 0) {
				audioActivity.trackInfoTitle = trackInfo.title;
			}
			audioActivity.trackInfoArtist = trackInfo.artist;
			audioActivity.trackInfoAlbum = trackInfo.album;
			audioActivity.trackInfoYear = trackInfo.year;
		} else {
			audioActivity.trackInfoArtist = "";
			audioActivity.trackInfoAlbum = "";
			audioActivity.trackInfoYear = "";
		}
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = audioItem.description;
		// All fields are assigned before applyTrackInfoText.
		audioActivity.applyTrackInfoText();
		audioActivity.showingTrackInfo = true;
		audioActivity.showDialog(2);
	}
}
