package com.mivorio.dev676590.app682354;

final class Audio283938$17
	implements TrackInfoCallback
{
	final Audio283938 outer;
	final AudioItem item;
	
	Audio283938$17(Audio283938 ctx, AudioItem audioItem)
	{
		outer = ctx;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed rather than dismissed, so it is created fresh the next time it is
		// shown.
		outer.removeDialog(3);
		Audio283938.access$5100(outer);
		outer.trackInfoTitle = item.title;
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
		// The Shoutcast field is always blank for a track info result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio283938.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio283938.access$5300(outer);
		outer.showDialog(2);
	}
}
