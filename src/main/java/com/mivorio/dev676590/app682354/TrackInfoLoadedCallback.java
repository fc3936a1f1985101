/*
 * This callback fills the activity's track-info fields from a loaded TrackInfo and the item, then
 * shows dialog 2. Before that it clears the pending task and item, removes dialog 3 and hides the
 * refresh progress.
 */
package com.mivorio.dev676590.app682354;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

        final Audio283901 audio;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio283901 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            audio.trackInfoTask = null;
            audio.pendingTrackItem = null;
            audio.removeDialog(3);
            audio.hideRefreshProgress();

            audio.trackInfoTitle = item.title;

            // A null result blanks artist, album and year instead of leaving values from an
            // earlier track. The title and description always come from the item.
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // The shoutcast field is blank on both paths.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
