/*
 * Downloads one URI to a file for each queued intent on the IntentService worker thread, and
 * reports each stage as a broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. A
 * cancel intent is handled in onStartCommand on the main thread before it would be queued. It sets
 * volatile flags that the worker thread reads, both on the service and on the current
 * ProgressReporter. The reporter hands that flag back to HttpUtils on every progress callback.
 * Each broadcast carries EXTRA_FROM_URI so receivers can tell downloads apart.
 */
package com.mivorio.dev676590.app682354;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Requests arrive as intents carrying the extras below, and results go out as broadcasts with
 * category DEFAULT.
 */
public class FileDownloader extends IntentService {
    /**
     * onStartCommand acts on this action, and onHandleIntent discards it once it is queued.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev676590.app682354.FileDownloader.action.CANCEL";

    /**
     * These extra keys are shared by request intents and outgoing broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev676590.app682354.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev676590.app682354.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev676590.app682354.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev676590.app682354.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev676590.app682354.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev676590.app682354.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev676590.app682354.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev676590.app682354.extra.AUTOPLAY";

    public static final String ACTION_DOWNLOADING = "com.mivorio.dev676590.app682354.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev676590.app682354.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev676590.app682354.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS = "com.mivorio.dev676590.app682354.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCELLED = "com.mivorio.dev676590.app682354.FileDownloader.broadcast.CANCELLED";

    /**
     * Written on the main thread by onStartCommand or onDestroy, and read on the worker thread
     * after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being handled, which a cancel request must match unless it names no URI.
     */
    private volatile String sourceUri;

    /**
     * A new reporter is created for each download, so a cancel sets the flag on the one tied to
     * the running transfer.
     */
    volatile ProgressReporter progressListener;

    private final class ProgressReporter implements HttpUtils.ProgressListener {
        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * Returns true once cancelled and sends no further progress broadcast after that.
         */
        @Override
        public final boolean onProgress(long cumulativeBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, cumulativeBytes, totalBytes);
            }
            return cancelled;
        }

        /**
         * Lengths accumulate: calls with 1000 and then 500 make later progress broadcasts report a
         * total of 1500.
         */
        @Override
        public final void addTotalBytes(long length) {
            totalBytes += length;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastProgress(String fromUri, long progress, long total) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null for missing arguments or after an IOException, which it has already broadcast
     * as ERROR. It returns an existing file untouched when overwrite is false, and otherwise
     * returns the target file after the download.
     */
    private File downloadFile(String fromUri, String toPath, String httpAccept, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            // Determine name from URL.
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null) {
                // This is not an IOException, so the catch below does not handle it and it leaves
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, name);
        }

        // No network access happens here, and onHandleIntent then broadcasts DOWNLOADED for the
        // existing file.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            if (wifiLock != null) {
                // With reference counting off, the single release in the finally block drops the
                // lock however many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // Acquiring the lock may be unsupported; carry on without it.
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, file.getAbsolutePath());

            // A fresh reporter starts its total at zero for this download.
            progressListener = new ProgressReporter(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, httpAccept, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type is reported
                // through the same ERROR broadcast.
                if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpUtils.downloadToFile(connection, file, progressListener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
            // Runs on every exit path, including the early return from the catch block.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still running on the worker thread stop at its next
        // progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri);
                    stopSelf();
                }
            }
        }
        // The intent is still queued, and onHandleIntent drops it if it is a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String httpAccept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = this.downloadFile(sourceUri, toPath, httpAccept, unacceptableMimeTypes, overwrite);
        // Cancellation wins over success, so CANCELLED is sent even if a file came back. A null
        // file sends nothing more because downloadFile already broadcast the error.
        if (cancelled) {
            broadcastCancelled(sourceUri);
        }
        else if (file != null) {
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            broadcastDownloaded(sourceUri, file.getAbsolutePath(), autoplay);
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }
}
