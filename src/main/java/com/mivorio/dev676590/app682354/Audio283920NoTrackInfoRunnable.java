/*
 * Fills the owner's track info fields from the AudioItem alone, applies them, then removes dialog
 * 3 and shows dialog 2.
 */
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
    	// The artist, album and year are always blank.
    	owner.removeDialog(3);
    	owner.resetTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.applyTrackInfoText();
		owner.showingTrackInfo = true;
		// showingTrackInfo is set before showDialog, the same order the track info callback uses.
		owner.showDialog(2);
    }
}
