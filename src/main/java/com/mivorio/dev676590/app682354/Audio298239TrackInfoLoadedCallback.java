package com.mivorio.dev676590.app682354;

final class Audio298239TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio298239 owner;
	final AudioItem item;
	
	Audio298239TrackInfoLoadedCallback(Audio298239 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
	
	/**
	 * When trackInfo is null, artist, album and year are blanked so the previous item's values are
	 * not shown. An empty tag title falls back to the item's title.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.removeDialog(3);
		this.owner.stopRefreshAnimation();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			if (trackInfo.title != null && trackInfo.title.length() > 0)
			{
				this.owner.trackInfoTitle = trackInfo.title;
			}
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.trackInfoScrollY = 0;
		
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
