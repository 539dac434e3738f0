/*
 * Keeps an in-memory map of audio items keyed by source URI and exposes it through
 * AdapterDataHolder, hands downloads to FileDownloader, and hands saving and loading of the map to
 * AudioCacheSaver and AudioCacheLoader. Results come back as broadcasts caught by three inner
 * receivers registered in onCreate, which update the map and send AudioCache-level broadcasts of
 * their own. Switching cache files is sequenced: requestFile saves the loaded file first and
 * records the new one as pending, and the saver receiver starts that load once the save ends,
 * whether it succeeded, was cancelled or failed. The savingFile and loadingFile fields make a
 * repeat request for a file already in flight return early.
 */
package com.mivorio.dev245803.app671607;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev245803.app671607.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AdapterDataHolder {
	/**
	 * Name of the file whose contents are in cache, set only when a LOADED broadcast matches
	 * loadingFile; while it is empty, requestFile loads straight away without saving first.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the current save ends; set by requestFile when switching files and cleared
	 * as soon as its load starts.
	 */
	private String pendingFile = "";
	/**
	 * Replaced by the map delivered in a LOADED broadcast and set to null in onDestroy, which is
	 * why the delegating methods below check for null.
	 */
	private AdapterDataHolder cache = new AudioCacheMap();	
	/**
	 * Held here rather than on the map because a load replaces the map; the wrapper listener on
	 * each map reads this field at call time, so one set before or after a load still gets events.
	 */
	private AdapterDataHolder.CacheListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	// These are used to prevent duplicate Saver or Loader commands
	private boolean saving;
	private boolean loading;
	/**
	 * Filename of the save in flight, empty when none; saveCache compares against it, and the
	 * saver receiver acts only on broadcasts whose filename matches, so results for a superseded
	 * save are ignored.
	 */
	private String savingFile;
	/**
	 * Same role as savingFile, for the load in flight and the loader receiver.
	 */
	private String loadingFile;
	
	/**
	 * Each AdapterDataHolder method here forwards to cache; once cache is null, getters return a
	 * neutral value (empty item, empty string, false, -1 percent, NONE status) and setters do
	 * nothing.
	 */
	@Override
	final public CacheItem getItem(String from) {
		return (cache != null) ? cache.getItem(from) : CacheItem.empty();
	}
	@Override
	final public String getCacheDirPath() {
		return (cache != null) ? cache.getCacheDirPath() : "";
	}
	@Override
	final public void setListener(AdapterDataHolder.CacheListener listener) {
		this.listener = listener;
	}
	@Override
	final public void setPercent(String from, int percent) {
		if (cache != null) cache.setPercent(from, percent);
	}
	@Override
	final public void setPercentAndStatus(String from, int percent, CacheState status) {
		if (cache != null) cache.setPercentAndStatus(from, percent, status);
	}
	@Override
	final public void setStatus(String from, CacheState status) {
		if (cache != null) cache.setStatus(from, status);
	}
	@Override
	final public void setFilePath(String from, String path) {
		if (cache != null) cache.setFilePath(from, path);
	}
	@Override
	final public void setCompleted(String from, boolean completed) {
		if (cache != null) cache.setCompleted(from, completed);
	}
	
	@Override
	final public boolean contains(String from) {
		return (cache != null) ? cache.contains(from) : false;
	}
	@Override
	final public boolean hasFile(String from) {
		return (cache != null) ? cache.hasFile(from) : false;
	}
	@Override
	final public int getPercent(String from) {
		return (cache != null) ? cache.getPercent(from) : -1;
	}
	@Override
	final public CacheState getStatus(String from) {
		return (cache != null) ? cache.getStatus(from) : CacheState.NONE;
	}
	@Override
	final public String getFilePath(String from) {
		return (cache != null) ? cache.getFilePath(from) : "";
	}
	@Override
	final public String getTempPath(String from) {
		return (cache != null) ? cache.getTempPath(from) : "";
	}	
	@Override
	final public String createFilePath(String from) {
		return (cache != null) ? cache.createFilePath(from) : "";
	}	
	
	/**
	 * Returns without effect for a null or empty name or when there is no cache.
	 */
	final void saveCache(String filename) {
		if (filename == null || filename.length() == 0 || cache == null) return;
		// A second save of the same file while one is in flight is dropped; a save of a different
		// file overwrites savingFile, so the earlier save's result no longer matches and is
		// ignored.
		if (filename.equals(savingFile)) {
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast holds because onCreate and the loader receiver only ever assign an
		// AudioCacheMap; the map travels to the saver inside the intent.
		intent.putExtra("com.mivorio.dev245803.app671607.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", filename);
		saving = true;
		savingFile = filename;
		// startService returns at once; the outcome arrives later at AudioCacheSaverReceiver.
		startService(intent);
	}

    /**
     * Only the filename is sent; the loaded map comes back in the LOADED broadcast and replaces
     * cache there.
     */
    final void loadCache (String filename) {
		if (filename == null || filename.length() == 0 || cache == null) return;
		if (filename.equals(loadingFile)) {
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		startService(intent);
		// If we loaded the pending file, clear it
		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}
		
	/**
	 * Example: with "a.dat" loaded, requesting "b.dat" sets pendingFile to "b.dat" and saves
	 * "a.dat"; the SAVED, CANCELLED or ERROR broadcast for "a.dat" then calls loadCache("b.dat").
	 * Requesting "a.dat" again just drops any pending switch.
	 */
	public final void requestFile(String filename) {
		// filename must not be null; an empty name does nothing.
		if (filename.length() > 0) {
			// See what's currently loaded			
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFile)) {
				pendingFile = filename;
				// If a save of loadedFile is already in flight, saveCache returns early, but
				// pendingFile is still updated, so that save's end loads the newest request.
				saveCache(loadedFile);
			} else {
				pendingFile = "";								
			}
		}
	}
	
	/**
	 * Sends a CANCEL to FileDownloader only for an item whose status is DOWNLOADING; the CANCELLED
	 * broadcast that comes back sets the item's status in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String from) {
		if (cache == null || from == null || from.length() <= 0) return;
		CacheState status = cache.getStatus(from);
		if (status == CacheState.QUEUED) {
			
		} else if (status == CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev245803.app671607.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", from);
			startService(intent);
			
		}
	}
	
	/**
	 * Returns false when there is no cache, the URI is null or empty, storage is unavailable or no
	 * file is recorded; otherwise true, including for an empty path, a file already gone, or
	 * before the background delete ends.
	 */
	final public boolean deleteFile(final String from) {
		if (cache == null || from == null || from.length() <= 0 || !StorageUtils.isStorageAvailable()) return false;
		if (!cache.hasFile(from)) return false;		
		final String path = cache.getFilePath(from);
		if (path == null || path.length() <= 0) return true;
		
		File file = new File(path);
		// If the file doesn't exist, fix the state of the item
		if (!file.exists()) {					
			cache.setCompleted(from, false);
			cache.setStatus(from, CacheState.READY);
		} else {
			// The delete runs in DeleteFileTask; on success the item is reset and DELETED is sent
			// with URI and path, on failure an ERROR carrying a formatted message.
			DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
				@Override
				public final void onComplete(boolean success) {
					if (success) {
						// Goes through the service's own setters, which check cache for null,
						// since onDestroy may have run before the task ends.
						AudioCacheService.this.setCompleted(from, false);
						AudioCacheService.this.setStatus(from, CacheState.READY);
						broadcastDeleted(from, path);
					} else {
						broadcastError(from, getString(R.string.unable_to_delete_file, path));
					}
				}
			});					
			task.execute(new String[] {path});
		}
		return true;
	}
	
	final void broadcastCancelled(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	final void broadcastStatus(String from, CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so a receiver turns it back with
		// CacheState.valueOf.
		intent.putExtra("com.mivorio.dev245803.app671607.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev245803.app671607.extra.FILE", from);
		sendBroadcast(intent);
	}
	/**
	 * Variant for a failure that came with no message; the FILE extra is empty.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app671607.extra.FILE", "");
		sendBroadcast(intent);
	}
	final private void broadcastError(String from, String message) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev245803.app671607.extra.FILE", from);
		sendBroadcast(intent);
	}
	final private void broadcastDeleted(String from, String file) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev245803.app671607.extra.TO_PATH", file);
		sendBroadcast(intent);
	}
	
	/**
	 * Example: overwrite false and the recorded file still exists, so the item is set READY and
	 * ALREADY_IN_CACHE is sent with path and autoplay, with no download. If the recorded file is
	 * gone, it falls through to a fresh download.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay) {
		if (cache == null || from == null || from.length() <= 0) return false;
		if (!overwrite && cache.hasFile(from)) {
			String path = cache.getFilePath(from);
			// Need to make sure the file still exists
			if (new File(path).exists()) {
				cache.setStatus(from, CacheState.READY);
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", from);
				intent.putExtra("com.mivorio.dev245803.app671607.extra.TO_PATH", path);
				intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}		
		
		// Nothing is queued when storage is unavailable.
		if (!StorageUtils.isStorageAvailable()) return false;
		
		// From QUEUED, FileDownloaderReceiver moves the item to DOWNLOADING, DOWNLOADED, CANCELLED
		// or ERROR as broadcasts arrive.
		cache.setStatus(from, CacheState.QUEUED);
		File dir = new File(cache.getCacheDirPath());
		dir.mkdirs();		
		// The new target path is stored on the item before being read back for the intent, so the
		// downloader writes where getFilePath and hasFile will later point.
		String to = cache.createFilePath(from);
		cache.setFilePath(from, to);
		Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev245803.app671607.extra.TO_PATH", cache.getFilePath(from));
		intent.putExtra("com.mivorio.dev245803.app671607.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", autoplay);
		// The caller's overwrite flag only decides whether the shortcut above is skipped; the
		// downloader is always told false.
		intent.putExtra("com.mivorio.dev245803.app671607.extra.OVERWRITE", false);
		ArrayList<String> unacceptables = new ArrayList<String>();
		unacceptables.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev245803.app671607.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
		startService(intent);
		return true;
	}	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder holding this instance.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// Replaces a null or EMPTY map so the service always starts with a map it can write to.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The wrapper broadcasts each status change and forwards it to the external listener; the
		// loader receiver installs the same wrapper on every map it delivers.
		cache.setListener(new AdapterDataHolder.CacheListener() {
			@Override
			public final void onStatusChanged(String from, CacheState status) {
				broadcastStatus(from, status);
				if (listener != null) listener.onStatusChanged(from, status);
			}
		});
		
		// Create the receivers
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);		
			}
		}	
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The save state is reset on registration, as no receiver was there to clear it
				// for any earlier save.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCacheLoader.broadcast.ERROR");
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
	 * From Android 13 (TIRAMISU) registration must state export status; RECEIVER_NOT_EXPORTED
	 * keeps broadcasts from other apps out. Older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Order matters: clearing savingFile first stops saveCache(loadedFile) from being dropped as a
	 * duplicate, and cache is nulled only after saveCache has put it into the intent, since a null
	 * cache makes saveCache return early. With nothing loaded, the save does nothing.
	 */
	@Override
	public void onDestroy() {
		// Kill the receivers			
		if (downloaderReceiver != null) {
			// Receivers are unregistered before the final save, so its result never reaches this
			// instance.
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
		saveCache(loadedFile);
		if (cache != null) cache.setListener(null);
		cache = null;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Expects a non-null intent with an action; START_NOT_STICKY below means a restart by the
		// system does not redeliver a null intent.
		final String action = intent.getAction();		
		
		if (action.equals("com.mivorio.dev245803.app671607.AudioCache.action.START")) {
			
		} else if (action.equals("com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// SAVE_CACHE and LOAD_CACHE fall back to the same default filename when none is
				// given.
				filename = "com.mivorio.dev245803.app671607_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.mivorio.dev245803.app671607.AudioCache.action.LOAD_CACHE")) {			
			String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev245803.app671607_cache.dat";
			}
			loadCache(filename);			
		} else if (action.equals("com.mivorio.dev245803.app671607.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD")) {
			final String from = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
			download(from, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev245803.app671607.AudioCache.action.DELETE")) {
			final String from =  intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
			deleteFile(from);
		}
		// The system will not recreate the service after killing it unless start intents are still
		// pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Handles only URIs already in the map; broadcasts for other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {  
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// A status update has been received.
				final String from = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				// cache needs no null check here, because onDestroy unregisters this receiver
				// before nulling it.
				if (from != null && from.length() > 0 && cache.contains(from)) {
					final String to = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.TO_PATH");
					cache.setStatus(from, CacheState.DOWNLOADING);					
					final Intent outIntent = new Intent();
					outIntent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", from);
					outIntent.putExtra("com.mivorio.dev245803.app671607.extra.TO_PATH", to);
					sendBroadcast(outIntent);
				}
			}
			if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// A status update has been received.
				final String from = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					final String to = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.TO_PATH");
					// Marked completed before the status moves to DOWNLOADED; the broadcast passes
					// autoplay through from the downloader.
					cache.setCompleted(from, true);
					cache.setStatus(from, CacheState.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
					final Intent outIntent = new Intent();
					outIntent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", from);
					outIntent.putExtra("com.mivorio.dev245803.app671607.extra.TO_PATH", to);
					outIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", autoplay);
					sendBroadcast(outIntent);
				}
			} else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					cache.setStatus(from, CacheState.CANCELLED);
				}
			} else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					cache.setStatus(from, CacheState.ERROR);
					final String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
					// Forwards the downloader's message when it has one, otherwise sends the
					// message-less ERROR.
					if (error != null && error.length() > 0) {
						final Intent outIntent = new Intent();
						outIntent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE", error);
						outIntent.putExtra("com.mivorio.dev245803.app671607.extra.FILE", from);
						sendBroadcast(outIntent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Each outcome, saved, cancelled or failed, clears the save state and starts any pending load,
	 * so a switch of files goes ahead even if the save did not succeed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {  
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// The AudioCache was saved to disk
				String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				// Matching savingFile filters out results for saves that were superseded.
				if (filename != null && filename.equals(savingFile)) {
					broadcastSaved(filename);
					saving = false;
					savingFile = "";
					// See if we have a pending load
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						// loadCache already clears a matching pendingFile; this also covers
						// loadCache returning early because that file is already loading.
						pendingFile = "";
					}
				}		
			} else if ("com.mivorio.dev245803.app671607.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					// See if we have a pending load
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCacheSaver.broadcast.ERROR".equals(action)) {	
				String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					// See if we have a pending load
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
		
		final void broadcastSaved(String filename) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Only a LOADED broadcast changes loadedFile and cache; CANCELLED and ERROR just clear the
	 * load state and leave the previous map in use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {  
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// The AudioCache was loaded from disk
				String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// Update the load file name
					loadedFile = filename; 
					// The incoming map has no listener of its own, so the wrapper is installed
					// below; without it, status changes on the loaded map would reach neither
					// broadcasts nor the external listener.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.AUDIO_CACHE");
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					cache.setListener(new AdapterDataHolder.CacheListener() {
						@Override
						public final void onStatusChanged(String from, CacheState status) {
							broadcastStatus(from, status);
							if (listener != null) listener.onStatusChanged(from, status);
						}
					});
					broadcastLoaded(filename);
					loading = false;
					loadingFile = "";
				}			
			} else if ("com.mivorio.dev245803.app671607.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
		
		/**
		 * Sent after the new map and its listener are in place, so a client reacting to LOADED
		 * reads the new data.
		 */
		final void broadcastLoaded(String filename) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
	}
}
