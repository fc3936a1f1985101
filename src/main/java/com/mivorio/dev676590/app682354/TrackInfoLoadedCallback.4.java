package com.mivorio.dev676590.app682354;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio298239 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio298239 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
	
	/**
	 * When trackInfo is null, artist, album and year are blanked so the previous item's values are
	 * not shown. All fields must be set before updateTrackInfo.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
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

		this.owner.updateTrackInfo();
		
		this.owner.showingTrackInfo = true;
		this.owner.dismissTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
