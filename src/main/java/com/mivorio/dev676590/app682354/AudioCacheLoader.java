package com.mivorio.dev676590.app682354;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app file named by FILENAME, on a worker thread, and broadcasts
 * LOADED with the FILENAME and the map in AUDIO_CACHE, or ERROR. A file not written yet loads as
 * an empty map, so a screen's first cache file starts empty.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev676590.app682354.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev676590.app682354.extra.FILENAME";

    public static final String ACTION_LOADED = "com.mivorio.dev676590.app682354.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev676590.app682354.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent broadcastIntent = new Intent(ACTION_LOADED);
        AudioCacheMap cache = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            cache = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.setAction(ACTION_ERROR);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (cache != null) {
            broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(broadcastIntent);
    }
}
