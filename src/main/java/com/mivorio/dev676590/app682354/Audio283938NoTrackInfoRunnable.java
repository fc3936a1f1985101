/*
 * Fills Audio283938's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class Audio283938NoTrackInfoRunnable
	implements Runnable
{
	final Audio283938 outer;
	final AudioItem item;
	
	Audio283938NoTrackInfoRunnable(Audio283938 ctx, AudioItem audioItem)
	{
		outer = ctx;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll resets to 0, so each showing starts at the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
