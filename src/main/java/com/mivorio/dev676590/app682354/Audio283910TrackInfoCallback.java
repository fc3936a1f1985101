/*
 * Fills the activity's track info fields from a lookup result for one item and opens dialog 2,
 * after dropping the pending task and item, removing progress dialog 3 and hiding the refresh
 * indicator.
 */
package com.mivorio.dev676590.app682354;

/**
 * Shows the track info dialog once track info has been received.
 */
final class Audio283910TrackInfoCallback implements TrackInfoCallback {
	final Audio283910 activity;
	final AudioItem item;

	Audio283910TrackInfoCallback(Audio283910 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(3);
		activity.hideRefresh();
		// Display the trackInfo
		activity.trackInfoTitle = item.title;
		// A null result keeps the item's title and blanks artist, album and year; a non-empty
		// result title replaces the item's title.
		if (ti != null) {
			if (ti.title != null && ti.title.length() > 0) {
				activity.trackInfoTitle = ti.title;
			}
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

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
