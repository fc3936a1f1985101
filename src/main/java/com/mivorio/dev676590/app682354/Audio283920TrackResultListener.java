/*
 * Passes a Fetcher result for one AudioItem to the owner's track info dialog.
 */
package com.mivorio.dev676590.app682354;

final class Audio283920TrackResultListener implements Fetcher.FetchListener {
	final Audio283920 owner;
	final AudioItem audioItem;
	
	Audio283920TrackResultListener(Audio283920 audioActivity, AudioItem audio) {
		owner = audioActivity;
		audioItem = audio;
	}

    @Override
    public final void onResult(ShoutcastInfo result) {
    	owner.showTrackInfoDialog(audioItem, result);
    }


    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned html in owner.lastBadHtml; 0 and all other
        // codes are ignored.
        switch (error) {
	         case 0:
         	default:
    	    	break;
    	         
        	case -3:
         	case -1:
        		owner.lastBadHtml = html;
            	break;
		}
    }
}
