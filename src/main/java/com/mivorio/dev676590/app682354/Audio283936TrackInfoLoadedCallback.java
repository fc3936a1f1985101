/*
 * Handles the result of a track-info lookup for one AudioItem by updating the owning Audio283936.
 * It clears the pending task and item, removes dialog 3, hides the spinner, fills the track-info
 * fields and shows dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class Audio283936TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio283936 owner;
	final AudioItem item;
	
	Audio283936TrackInfoLoadedCallback(Audio283936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.removeDialog(3);
		
		owner.hideRefreshSpinner();
		
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left empty.
		if(ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
			
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
				
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
