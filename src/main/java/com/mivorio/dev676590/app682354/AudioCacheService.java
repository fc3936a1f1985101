/*
 * Keeps a map of audio cache entries keyed by URI and drives downloads, deletes, and saving or
 * loading of the whole map to named files by starting other services and reporting the outcomes as
 * broadcasts. The CacheStore methods pass through to the `cache` field and fall back to empty
 * defaults once it is null. `download` and `deleteCachedFile` change item state and start the
 * downloader or a DeleteFileTask. The three inner receivers, registered in `onCreate`, turn
 * downloader, saver and loader broadcasts into state changes and AudioCache broadcasts.
 * `requestCache` switches files by saving the loaded map first and loading `pendingFile` once that
 * save ends.
 */
package com.mivorio.dev676590.app682354;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev676590.app682354.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Name of the cache file whose contents are in `cache`; it stays empty until a LOADED result
	 * arrives, `requestCache` uses it to tell a first load from a switch, and `onDestroy` saves
	 * back to it.
	 */
	private String loadedFile;
	/**
	 * File to load once the save in progress ends; any saver outcome starts loading it, and
	 * starting that load clears it.
	 */
	private String pendingFile;
	/**
	 * External listener; it is never put on the map itself but is called from the wrapper listener
	 * that `onCreate` and the loader receiver install, after the STATUS_CHANGE broadcast.
	 */
	private CacheListener listener;
	/**
	 * Map that every CacheStore call delegates to; the loader receiver replaces it with the loaded
	 * map and `onDestroy` sets it to null, which is why each delegate checks for null.
	 */
	private CacheStore cache;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean saving;
	/**
	 * File a save was started for; `startSave` skips a request for the same name, and the saver
	 * receiver ignores results for any other name.
	 */
	private String savingFile;
	private boolean loading;
	/**
	 * File a load was started for, used the same way as `savingFile` by `startLoad` and the loader
	 * receiver.
	 */
	private String loadingFile;

	/**
	 * Starts with a new empty map, so items can be tracked and downloaded before any cache file
	 * has been loaded.
	 */
	public AudioCacheService() {
		loadedFile = "";
		pendingFile = "";
		cache = new AudioCacheMap();
	}
	private final Handler handler = new Handler();

	/**
	 * Returns CacheItem.empty() once `onDestroy` has cleared the map; the other delegates below
	 * likewise return "", false or NONE in that case.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		if (cache != null)
			return cache.getItem(uri);
		return CacheItem.empty();
	}

	@Override
	public final String getDirectory() {
		if (cache != null)
			return cache.getDirectory();
		return "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null)
			cache.setProgress(uri, progress);
	}

	@Override
	public final void setProgress(String uri, int progress, CacheState state) {
		if (cache != null)
			cache.setProgress(uri, progress, state);
	}

	@Override
	public final void setState(String uri, CacheState state) {
		if (cache != null)
			cache.setState(uri, state);
	}

	@Override
	public final void setFilePath(String uri, String path) {
		if (cache != null)
			cache.setFilePath(uri, path);
	}

	@Override
	public final void setAvailable(String uri, boolean isAvailable) {
		if (cache != null)
			cache.setAvailable(uri, isAvailable);
	}

	@Override
	public final boolean contains(String uri) {
		if (cache != null)
			return cache.contains(uri);
		return false;
	}

	@Override
	public final boolean isCached(String uri) {
		if (cache != null)
			return cache.isCached(uri);
		return false;
	}

	@Override
	public final CacheState getState(String uri) {
		if (cache != null)
			return cache.getState(uri);
		return CacheState.NONE;
	}

	@Override
	public final String getPath(String uri) {
		if (cache != null)
			return cache.getPath(uri);
		return "";
	}

	@Override
	public final String getTempPath(String uri) {
		if (cache != null)
			return cache.getTempPath(uri);
		return "";
	}

	@Override
	public final String createPath(String uri) {
		if (cache != null)
			return cache.createPath(uri);
		return "";
	}

	/**
	 * Returns true when a cached copy was reported or a download was started, and false for a null
	 * or empty URI, a cleared map, or no network when there is no usable cached copy.
	 */
	public final boolean download(String uri, boolean overrideCache, boolean play) {
		if (cache != null && uri != null && uri.length() > 0) {
			// With overrideCache set, the cached copy is ignored and a new download is always
			// attempted when the network is up.
			if (!overrideCache && cache.isCached(uri)) {
				final String cachedPath = cache.getPath(uri);
				// Only reuse the cached copy if the file is still on disk
				if (new File(cachedPath).exists()) {
					// A cached file still on disk needs no network: the item becomes READY and
					// ALREADY_IN_CACHE carries its path and the autoplay flag, so the download
					// path below is skipped.
					cache.setState(uri, CacheState.READY);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev676590.app682354.extra.TO_PATH", cachedPath);
					intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", play);
					sendBroadcast(intent);
					return true;
				}
			}
			// If the item is marked cached but its file is gone, control also reaches this point
			// and downloads it again.
			if (NetworkUtils.isNetworkAvailable()) {
				// The item is QUEUED here; the downloader's DOWNLOADING broadcast later moves it
				// to DOWNLOADING, which `cancelDownload` requires.
				cache.setState(uri, CacheState.QUEUED);
				final File cacheFolder = new File(cache.getDirectory());
				cacheFolder.mkdirs();
				// The new path is stored before it is read back with getPath, so TO_PATH carries
				// the path just created.
				final String path = cache.createPath(uri);
				cache.setFilePath(uri, path);
				// Start downloading
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev676590.app682354.extra.TO_PATH", cache.getPath(uri));
				// Requests audio content and lists text/html as unacceptable, so an HTML response
				// is not stored as audio.
				intent.putExtra("com.mivorio.dev676590.app682354.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", play);
				intent.putExtra("com.mivorio.dev676590.app682354.extra.OVERWRITE", false);
				ArrayList<String> blacklist = new ArrayList<String>();
				blacklist.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev676590.app682354.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the enum constant's name, for example "DOWNLOADED", together with the item's URI in
	 * the FILE extra.
	 */
	final void broadcastStatusChange(String uri, CacheState state) {
		// Broadcast the new state of an item.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev676590.app682354.extra.STATUS", state.name());
		intent.putExtra("com.mivorio.dev676590.app682354.extra.FILE", uri);
		sendBroadcast(intent);
	}

	final void broadcastError() {
		// Broadcast an error without details.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev676590.app682354.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Hands the map to AudioCacheSaver as a parcelable extra, which needs `cache` to be an
	 * AudioCacheMap; null, empty or already-saving names do nothing.
	 */
	private void startSave(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(savingFile)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					intent.putExtra("com.mivorio.dev676590.app682354.extra.AUDIO_CACHE", (AudioCacheMap) cache);
					intent.putExtra("com.mivorio.dev676590.app682354.extra.FILENAME", filename);
					saving = true;
					savingFile = filename;
					startService(intent);
				}
			}
		}
	}

	/**
	 * Asks AudioCacheLoader to read the named file; the loaded map arrives later in a LOADED
	 * broadcast handled by AudioCacheLoaderReceiver.
	 */
	final void startLoad(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(loadingFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev676590.app682354.extra.FILENAME", filename);
					loading = true;
					loadingFile = filename;
					startService(intent);
					// Clearing the pending name here stops the saver receiver from starting the
					// same load a second time.
					if (filename.equals(pendingFile))
						pendingFile = "";
				}
			}
		}
	}

	final void broadcastCancelled(String filename) {
		// Send a message to indicate that saving or loading the file was cancelled.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev676590.app682354.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * With nothing loaded, the target loads at once. With "a.dat" loaded and "b.dat" requested,
	 * "b.dat" becomes pending and "a.dat" is saved; whichever result the saver reports for "a.dat"
	 * then starts loading "b.dat". Asking for the loaded file clears any pending switch.
	 * targetFile must not be null, because its length is read.
	 */
	public final void requestCache(String targetFile) {
		if (targetFile.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				// This is the first load.
				startLoad(targetFile);
			} else {
				if (!targetFile.equals(loadedFile)) {
					pendingFile = targetFile;
					startSave(loadedFile);
				} else {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Only items already in DOWNLOADING are cancelled, so QUEUED items are left alone; the
	 * downloader's CANCELLED broadcast then sets the state through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState state = cache.getState(uri);
			if (state == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev676590.app682354.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", uri);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the item is cached and the checks pass, even though deletion runs
	 * later on a DeleteFileTask; success or failure is reported only through broadcasts. The
	 * network check also makes this return false when offline.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isNetworkAvailable()
				&& cache.isCached(uri)) {
			final String path = cache.getPath(uri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// Delete the file
					DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							// On success the item stays in the map but is marked unavailable and
							// READY, so `download` will fetch it again instead of reusing it.
							if (success) {
								AudioCacheService.this.setAvailable(uri, false);
								AudioCacheService.this.setState(uri, CacheState.READY);
								broadcastFileDeleted(uri, path);
							} else {
								String msg = getString(R.string.unable_to_delete_file, path);
								broadcastError(uri, msg);
							}
						}
					});
					task.execute(path);
				} else {
					// There's nothing there!
					cache.setAvailable(uri, false);
					cache.setState(uri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	private void broadcastError(String uri, String message) {
		// Broadcast an error message for the given item.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev676590.app682354.extra.FILE", uri);
		sendBroadcast(intent);
	}

	private void broadcastFileDeleted(String uri, String path) {
		// Send a message to indicate that the file has been deleted.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev676590.app682354.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding clients receive a ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Replaces a cleared or shared EMPTY map, so a recreated service has a map it can change.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The wrapper turns every state change into a STATUS_CHANGE broadcast and then passes it
		// to the external listener.
		cache.setListener(new CacheStore.CacheListener() {
			@Override
			public void onStateChanged(String uri, CacheState state) {
				broadcastStatusChange(uri, state);
				if (listener != null) {
					listener.onStateChanged(uri, state);
				}
			}
		});
		// Each receiver is created and registered only once; the null checks guard against
		// registering it twice.
		if (downloaderReceiver == null) {
			// Create and register the broadcast receiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev676590.app682354.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev676590.app682354.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev676590.app682354.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			// Create and register the broadcast receiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev676590.app682354.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev676590.app682354.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The in-progress markers are reset here so a name left over from earlier does not
				// block the first save or load.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			// Create and register the broadcast receiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev676590.app682354.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev676590.app682354.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * On versions before TIRAMISU the overload without export flags is used.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Only broadcasts sent from within this app are delivered to the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so that save's result broadcast is not
		// handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Runs after `savingFile` is reset so it is never skipped as a duplicate, and before
		// `cache` is nulled because `startSave` needs the map; it does nothing if no file was ever
		// loaded.
		startSave(loadedFile);
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action is read without a null check, so every start intent must carry an action.
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev676590.app682354.AudioCache.action.START")) {
			// Nothing to do.
		} else if (action.equals("com.mivorio.dev676590.app682354.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev676590.app682354_cache.dat";
			startSave(filename);
		} else if (action.equals("com.mivorio.dev676590.app682354.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev676590.app682354_cache.dat";
			startLoad(filename);
		} else if (action.equals("com.mivorio.dev676590.app682354.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		} else if (action.equals("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD")) {
			// Download a file
			String from_uri = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FROM_URI");
			boolean overrideCache = intent.getBooleanExtra("com.mivorio.dev676590.app682354.extra.OVERWRITE", false);
			boolean play = intent.getBooleanExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
			download(from_uri, overrideCache, play);
		} else if (action.equals("com.mivorio.dev676590.app682354.AudioCache.action.DELETE")) {
			// Delete a file.
			String from_uri = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FROM_URI");
			deleteCachedFile(from_uri);
		}

		// START_NOT_STICKY: the system does not restart the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

	/**
	 * Maps FileDownloader broadcasts to item states and AudioCache broadcasts, ignoring URIs that
	 * are not in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.TO_PATH");
					// Setting the state already sends STATUS_CHANGE through the wrapper listener;
					// the DOWNLOADING broadcast below adds the target path.
					cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", uri);
					broadcast.putExtra("com.mivorio.dev676590.app682354.extra.TO_PATH", path);
					AudioCacheService.this.sendBroadcast(broadcast);
				}
			}
			if ("com.mivorio.dev676590.app682354.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.TO_PATH");
					// Marks the file available and DOWNLOADED, then forwards the autoplay flag
					// that `download` passed to the downloader.
					cache.setAvailable(uri, true);
					cache.setState(uri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", uri);
					broadcast.putExtra("com.mivorio.dev676590.app682354.extra.TO_PATH", path);
					broadcast.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", autoplay);
					AudioCacheService.this.sendBroadcast(broadcast);
				}
			} else if ("com.mivorio.dev676590.app682354.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setState(uri, CacheState.CANCELLED);
				}
			} else if ("com.mivorio.dev676590.app682354.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setState(uri, CacheState.ERROR);
					String message = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
					// A non-empty downloader message is forwarded with the item's URI; otherwise a
					// generic error with an empty FILE is sent.
					if (message != null && message.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE", message);
						broadcast.putExtra("com.mivorio.dev676590.app682354.extra.FILE", uri);
						AudioCacheService.this.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Reacts only to results for `savingFile`; every outcome, including CANCELLED and ERROR,
	 * clears the in-progress marker and starts any pending load, so a switch goes ahead even when
	 * the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev676590.app682354.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(broadcast);
					saving = false;
					savingFile = "";
					// If there's a pending file, then start loading it
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev676590.app682354.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					// If there's a pending file, then start loading it
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev676590.app682354.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					// If there's a pending file, then start loading it
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * On LOADED the map is replaced with the one read from the file and `loadedFile` is updated;
	 * CANCELLED and ERROR only broadcast and clear the marker, so the previous map and
	 * `loadedFile` are kept.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev676590.app682354.extra.AUDIO_CACHE");
					if (filename.equals(pendingFile))
						pendingFile = "";
					// The same wrapper as in `onCreate` is installed on the new map, so its state
					// changes are still broadcast and passed to the external listener.
					cache.setListener(new CacheStore.CacheListener() {
						@Override
						public void onStateChanged(String uri, CacheState state) {
							broadcastStatusChange(uri, state);
							if (listener != null) {
								listener.onStateChanged(uri, state);
							}
						}
					});
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev676590.app682354.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(broadcast);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev676590.app682354.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev676590.app682354.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}


}
