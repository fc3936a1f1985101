package com.mivorio.dev676590.app682354;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track (its ID3 or similar tags) as MediaMetadataRetriever reads them; a tag the
 * track lacks is null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;

    /** Reads the tags of the source already set on the retriever. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
