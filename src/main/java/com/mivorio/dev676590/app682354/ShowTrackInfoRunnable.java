/*
 * Shows track info for one item without fetched details: it closes dialog 3, sets the title and
 * description from the item and blanks the tag fields.
 */
package com.mivorio.dev676590.app682354;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio298239 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio298239 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
	
	/**
	 * Same display path as the loaded callback, but with no fetched details.
	 */
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.stopRefreshAnimation();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		// The scroll is reset so the dialog opens at the top rather than at the previous item's
		// position, and then dialog 2 is shown.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
