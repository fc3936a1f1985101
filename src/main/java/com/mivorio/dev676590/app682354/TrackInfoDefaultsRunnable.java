/*
 * Shows track info from the item alone: it clears metadataTask and pendingItem, removes dialog 3,
 * calls hideRefresh, takes the title and description from the item, blanks the other fields and
 * resets the scroll before showing dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class TrackInfoDefaultsRunnable implements Runnable {
	final Audio283929 outer;
	final AudioItem item;

	TrackInfoDefaultsRunnable(Audio283929 audio283929, AudioItem audioItem) {
		outer = audio283929;
		item = audioItem;
	}

	public final void run() {
		outer.metadataTask = null;
		outer.pendingItem = null;
		outer.removeDialog(3);				
		outer.hideRefresh();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
