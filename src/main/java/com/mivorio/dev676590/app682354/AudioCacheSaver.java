/*
 * Runs once per intent on the IntentService worker thread, so saves queue one after another, and a
 * broadcast follows each write, whether it succeeded or failed.
 */
package com.mivorio.dev676590.app682354;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in the AUDIO_CACHE extra to the app file named by FILENAME, on a worker
 * thread, and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev676590.app682354.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev676590.app682354.extra.FILENAME";

    public static final String ACTION_SAVED = "com.mivorio.dev676590.app682354.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev676590.app682354.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Starts as SAVED; only an IOException switches it to ERROR.
        Intent broadcastIntent = new Intent(ACTION_SAVED);
        // MODE_PRIVATE replaces any earlier file; closing flushes the buffer, and a failure while
        // closing also counts as an error.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                openFileOutput(filename, MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.setAction(ACTION_ERROR);
        }
        // A receiver's filter must list the DEFAULT category for this intent to match it.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets the receiver tell which file's save has finished.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
