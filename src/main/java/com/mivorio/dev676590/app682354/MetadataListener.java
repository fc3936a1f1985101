/*
 * Fetch listener for one audio item. A result opens the owner's track info dialog with the fetched
 * shoutcast info. Errors from sources -1 and -3 keep their content in lastBadHtml, and all other
 * errors are dropped.
 */
package com.mivorio.dev676590.app682354;

final class MetadataListener implements Fetcher.FetchListener
{
	final Audio298239 owner;
	final AudioItem item;

	MetadataListener(Audio298239 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcast)
	{
		this.owner.showTrackInfoDialog(this.item, shoutcast);
	}
	
	@Override
	public final void onError(String content, int gottenFrom)
	{
		switch(gottenFrom)
		{
		case -3:
		case -1:
			this.owner.lastBadHtml = content;
			return;
		default:
			return;
		}
	}
}
