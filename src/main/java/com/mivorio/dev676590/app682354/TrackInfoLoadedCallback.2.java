package com.mivorio.dev676590.app682354;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio283929 outer;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio283929 audio283929, AudioItem audioItem) {			
		super();
		outer = audio283929;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {									
		// Dialog 3 is dismissed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.reapplyCurrentOrientation();			
		// When there is no track info, the item title is still shown and artist, album and year
		// are cleared.
		if (trackInfo != null) {
			outer.trackInfoTitle = item.title;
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
		outer.reformatTrackInfoDialog();
		outer.showingTrackInfo = true;										
		outer.formatAndShowTrackInfoDialog();
		outer.showDialog(2);
	}
}
