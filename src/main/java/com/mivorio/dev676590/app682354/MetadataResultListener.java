/*
 * Passes a Fetcher result for one AudioItem to showTrackInfo on the outer object; for error codes
 * -3 and -1 it stores the message in lastBadHtml and ignores every other code.
 */
package com.mivorio.dev676590.app682354;

final class MetadataResultListener implements Fetcher.FetchListener {
	final AudioItem item;
	final Audio283929 outer;

	MetadataResultListener(Audio283929 audio283929, AudioItem audioitem) {
		super();
		outer = audio283929;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo trackResult) {
		outer.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		switch (errorCode) {
		default:
			break;

		case -3:
			outer.lastBadHtml =  errorMessage;
			break;
				
		case -1:
			outer.lastBadHtml =  errorMessage;
			break;
		}
	}
}
