/*
 * Reads a bundled track's tags from an already opened asset descriptor in doInBackground, then
 * hands the TrackInfo, or null on failure, to the callback in onPostExecute.
 */
package com.mivorio.dev676590.app682354;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset; execute(getAssets().openFd(path)). */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and try-with-resources closes it once reading ends.
        try (AssetFileDescriptor file = files[0]) {
            return TrackInfo.read(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } catch (IOException e) {
            // An IOException, including one thrown on close, gives null, so the callback must
            // accept null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
