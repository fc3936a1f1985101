package com.mivorio.dev676590.app682354;

/**
 * Shows the track info dialog once track info has been received.
 */
final class Audio283910$17 implements TrackInfoListener {
	final Audio283910 activity;
	final AudioItem item;

	Audio283910$17(Audio283910 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.disableDismissTrackInfo();
		// Display the trackInfo
		activity.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year, so values from an earlier track are not
		// carried into the dialog.
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// No Shoutcast data available
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.setTrackInfo();
		activity.showingTrackInfo = true;
		// setBufferingIcon() needs to know whether the trackInfo is 
		// currently on-show 
		activity.setBufferingIcon();

		// Dialog 3 was removed at the start, before dialog 2 is shown.
		activity.showDialog(2);
	}
}
