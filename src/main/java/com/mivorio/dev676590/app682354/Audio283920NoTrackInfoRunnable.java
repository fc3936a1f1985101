package com.mivorio.dev676590.app682354;

final class Audio283920NoTrackInfoRunnable implements Runnable {
	final Audio283920 owner;
	final AudioItem audioItem;
	
	Audio283920NoTrackInfoRunnable(Audio283920 audioActivity, AudioItem audio) {
		owner = audioActivity;
		audioItem = audio;
	}

    @Override
    public final void run() {
    	Audio283920 audioActivity = (Audio283920) owner;
    	// The artist, album and year are always blank.
    	audioActivity.removeDialog(3);
    	audioActivity.resetTrackInfo();
		audioActivity.trackInfoTitle = audioItem.title;
		audioActivity.trackInfoArtist = "";
		audioActivity.trackInfoAlbum = "";
		audioActivity.trackInfoYear = "";
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = audioItem.description;
		audioActivity.applyTrackInfoText();
		audioActivity.showingTrackInfo = true;
		audioActivity.showDialog(2);
    }
}
