package com.mivorio.dev676590.app682354;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio283910NoTrackInfoRunnable implements Runnable {
	final Audio283910 activity;
	final AudioItem item;

	Audio283910NoTrackInfoRunnable(Audio283910 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(3);
		activity.hideRefresh();
		// Display the trackInfo
		activity.trackInfoTitle = item.title;
		// With no lookup result, artist, album and year are always blank. Only the item's title
		// and description are shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// No Shoutcast data available
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
