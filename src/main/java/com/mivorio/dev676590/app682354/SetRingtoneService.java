/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It takes the item,
 * folder and type extras and passes them to copyToMediaStore, which returns a content Uri that is
 * then set as the default sound for that type. copyToMediaStore first inserts a media store row
 * and then streams the track's bytes into it. If the copy fails, the row is deleted and the
 * IOException is passed back up. The result goes out as a broadcast whose action is RINGTONE_SET
 * or ERROR, with no extras.
 */
package com.mivorio.dev676590.app682354;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm: the track (a bundled
 * asset, or a remote file) is copied to the shared folder of that kind, entered in the media store
 * and set as the default. Broadcasts RINGTONE_SET when done, ERROR when it cannot (a live stream,
 * a failed copy).
 */
public class SetRingtoneService extends IntentService {
    /**
     * These are the intent extra keys and broadcast actions; callers and receivers must use
     * exactly these strings.
     */
    static final String AUDIO_ITEM = "com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev676590.app682354.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type falls back to ringtone, and this one int picks both the target folder and
        // the IS_* flags below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR, so a null item, a live stream or a caught IOException all
        // report failure.
        String result = ERROR;
        if (item != null && !item.source.isLiveStream()) {
            try {
                Uri sound = copyToMediaStore(item, intent.getStringExtra(AUDIO_FOLDER), type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = RINGTONE_SET;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the shared folder of the type and returns its media store entry. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification get their own folders, and any other type value, not only
        // TYPE_RINGTONE, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The last path segment of the item's uri becomes the display name and drives the MIME
        // guess, e.g. "sounds/bell.mp3" gives "bell.mp3".
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri sound;
        File file = null;
        // From API 29 the media store makes and owns the file. Before that, the service builds the
        // path in the public folder itself and records it in DATA.
        if (Build.VERSION.SDK_INT >= 29) {
            // The media store makes the file in the shared folder and hands out a stream to it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // An existing folder is reused; otherwise mkdirs must succeed, or the copy stops
            // before any media store row exists.
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                throw new IOException("Cannot make " + file.getParent());
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // insert returns null when the provider refuses the row, and throwing here makes
        // onHandleIntent broadcast ERROR.
        if (sound == null) {
            throw new IOException("The media store took no entry for " + name);
        }
        // An asset path is taken relative to the folder extra when that is non-empty, e.g. folder
        // "tones" with uri "bell.mp3" opens "tones/bell.mp3". A non-asset item is opened as a URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(sound)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and only the count actually read is written each
            // pass.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Deleting the row keeps a partly written entry out of the media store, and the
            // rethrow still makes the caller report ERROR.
            getContentResolver().delete(sound, null, null);
            throw e;
        }
        return sound;
    }
}
