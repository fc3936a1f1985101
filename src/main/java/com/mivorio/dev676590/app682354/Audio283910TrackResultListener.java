package com.mivorio.dev676590.app682354;

/**
 * Receives the results of a track info lookup for an item.
 */
final class Audio283910TrackResultListener implements Fetcher.FetchListener {
	final Audio283910 activity;
	final AudioItem item;

	Audio283910TrackResultListener(Audio283910 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		// A successful fetch clears lastBadHtml.
		if (result != null) {
			activity.lastBadHtml = null;
		}
		activity.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String bad, int errorCode) {
		// Only error codes -3 and -1 store the text. Every other code leaves lastBadHtml
		// unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			// Remember the rejected text for these error codes
			activity.lastBadHtml = bad;
			break;
		default:
			break;
		}
	}
}
