package com.mivorio.dev676590.app682354;

final class Audio283929TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio283929 outer;
	final AudioItem item;

	Audio283929TrackInfoLoadedCallback(Audio283929 audio283929, AudioItem audioItem) {			
		super();
		outer = audio283929;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {									
		outer.metadataTask = null;
		outer.pendingItem = null;
		// Dialog 3 is dismissed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.hideRefresh();			
		// When there is no track info, the item title is still shown and artist, album and year
		// are cleared. An empty tag title also falls back to the item title.
		if (trackInfo != null) {
			outer.trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;										
		outer.showDialog(2);
	}
}
