/*
 * Forwards a fetched ShoutcastInfo for its AudioItem to Audio283938.showTrackInfo.
 */
package com.mivorio.dev676590.app682354;

final class Audio283938TrackResultListener
	implements Fetcher.FetchListener
{
	final Audio283938 outer;
	final AudioItem item;
	
	Audio283938TrackResultListener(Audio283938 ctx, AudioItem audioItem)
	{
		outer = ctx;
		item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result)
	{
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int status)
	{
		// Only codes -1 and -3 keep the html in lastBadHtml; any other code is dropped.
		switch(status)
		{
			case -1:
			case -3:
				outer.lastBadHtml = html;
				break;
			default:
		}
	}
}
