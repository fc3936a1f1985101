/*
 * Takes the looked-up TrackInfo for an AudioItem, clears Audio283938's pending lookup and copies
 * the result into its track-info fields before swapping dialog 3 for dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class Audio283938TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio283938 outer;
	final AudioItem item;
	
	Audio283938TrackInfoCallback(Audio283938 ctx, AudioItem audioItem)
	{
		outer = ctx;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year; the title, description and blank shoutcast
		// text come from the AudioItem either way.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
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
