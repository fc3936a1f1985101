/*
 * Fetch listener for one AudioItem that passes any result on to the owner's showTrackInfo.
 */
package com.mivorio.dev676590.app682354;

final class TrackMetadataListener implements Fetcher.FetchListener {
	final Audio283936 owner;
	final AudioItem item;
	
	TrackMetadataListener(Audio283936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo tr) {
		owner.showTrackInfo(item, tr);
	}
	
	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 store the error text in lastBadHtml; all other codes are ignored.
		switch(i)
		{
		case -1:
		case -3:
			owner.lastBadHtml = s;
			break;
		default:
			break;
		}
	}
}
