/*
 * Passes a fetched ShoutcastInfo and its item to the owner's showTrackInfo. On an error with
 * response code -3 or -1 it stores the error text in the owner's lastBadHtml; other codes are
 * ignored.
 */
package com.mivorio.dev676590.app682354;

final class Audio283914TrackResultListener implements Fetcher.FetchListener {
	final Audio283914 owner;
	final AudioItem item;
	
	Audio283914TrackResultListener(Audio283914 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int responseCode) {
		switch (responseCode) {
			case -3:
			case -1:
				owner.lastBadHtml = error;
				break;
				
			default:
				break;
		}
	}
}
