/*
 * Runs an Android service that keeps a map of cached audio files, keyed by download URL, and
 * drives separate loader, saver, updater, downloader and deleter components through started
 * intents. Their results come back as local broadcasts, handled by four inner receivers that
 * update the map and send this service's own AudioCache broadcasts. The map in use belongs to a
 * named cache file, and a static registry of maps by file name lets the loader and saver exchange
 * maps with this service. Each started download raises an active-download count and puts the
 * service in the foreground. A finish, cancel or error for a tracked URL lowers the count, and
 * reaching zero saves the map if it changed and leaves the foreground.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.rensalia.janetjacksonmadefornow.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Sends the generic error broadcast with an empty file extra and no message; used when a
	 * tracked load or save fails, or when a download error carries no message.
	 */
	void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.janetjacksonmadefornow.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Reports an error for one entry with a message; from the delete paths the file extra carries
	 * the download URL key, not a file name.
	 */
	void broadcastFileError(String filename, String errorMessage) {
		Intent i = new Intent();
		i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.janetjacksonmadefornow.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.example.janetjacksonmadefornow.extra.FILE", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Announces a finished load; the loader receiver sends it after a plain load of the current
	 * file or after a successful merge.
	 */
	void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.janetjacksonmadefornow.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Announces that the tracked save or load of the named cache file was cancelled.
	 */
	void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.janetjacksonmadefornow.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Tells listeners a download URL now has a file at the given path; sent for downloads finished
	 * in this map and for those recorded by the updater.
	 */
	void broadcastDownloaded(String downloadUrl, String filePath) {
    	Intent i = new Intent();
    	i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.DOWNLOADED");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", downloadUrl);
    	i.putExtra("com.example.janetjacksonmadefornow.extra.TO_PATH", filePath);
    	broadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries the same two extras as the downloaded broadcast, so listeners can read both the same
	 * way.
	 */
	void broadcastDeleted(String downloadUrl, String filePath) {
    	Intent i = new Intent();
    	i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.DELETED");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", downloadUrl);
    	i.putExtra("com.example.janetjacksonmadefornow.extra.TO_PATH", filePath);
    	broadcastManager.sendBroadcast(i);
	}

	/**
	 * Set in onCreate; every broadcast helper and every receiver registration uses it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads started by this service whose end has not yet been seen; clamped back to zero
	 * wherever it is lowered.
	 */
	private int activeDownloads;
	/**
	 * URLs started by enqueueDownload and not yet ended; kept null instead of empty, so each
	 * removal sets it back to null once it drains and addPendingDownload recreates it.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Static, so maps outlive a service instance and can be found by file name; created lazily by
	 * putCacheMap as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Registers a map under a file name, or removes the entry when the map is null; a null or
	 * empty name is ignored before the registry is created.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMap != null) {
			cacheMaps.put(filename, cacheMap);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name and before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cacheMaps == null) return null;
		return cacheMaps.get(fileName);
	}

	/**
	 * Mirrors the file downloader's broadcasts into the current map, the progress notification and
	 * the active-download count. A broadcast concerns this map when its cache file name equals
	 * currentFile or when the map reports the URL available.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.AUDIO_CACHE_FILENAME");
			// False when the download was started for another cache file or sent without a file
			// name.
			boolean current = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
			if ("com.example.janetjacksonmadefornow.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					// For another file's download, isAvailable decides whether the URL still
					// touches this map.
					if (current || cacheMap.isAvailable(downloadUrl)) {
						String filePath = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.TO_PATH");
						cacheMap.setStatus(downloadUrl, CacheStatus.DOWNLOADING);
						// Tracking the URL here makes its later end lower activeDownloads; the set
						// ignores a duplicate add.
						addPendingDownload(downloadUrl);
						Intent i = new Intent();
						i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", downloadUrl);
						i.putExtra("com.example.janetjacksonmadefornow.extra.TO_PATH", filePath);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("com.example.janetjacksonmadefornow.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (current || cacheMap.isAvailable(downloadUrl)) {
						String filePath = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.TO_PATH");
						cacheMap.setComplete(downloadUrl, true);
						cacheMap.setStatus(downloadUrl, CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(
									"com.example.janetjacksonmadefornow.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the autoplay target is no longer available
								}
							}
						}
						// Decided before the removal below, since isPendingDownload is false
						// afterwards; a download of the current file lowers the count even when it
						// was never in the set.
						boolean decreaseActiveDownloads = current || isPendingDownload(downloadUrl);
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(downloadUrl, filePath);
						if (decreaseActiveDownloads) {
							activeDownloads--;
							// Example: with two downloads running activeDownloads is 2; the first
							// finish leaves 1 and nothing else happens, the second reaches 0,
							// saves the map if changed and removes the notification through
							// stopForeground(true).
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the block above matched, so a download that belongs to
					// another cache file is also recorded in that file.
					if (!current) {
						// the download belongs to another cache file, so let the updater record it there
						String filePath = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.TO_PATH");
						// The updater needs the file name, key and path; when any is missing the
						// record is dropped.
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
								downloadUrl != null && !downloadUrl.isEmpty() &&
								filePath != null && !filePath.isEmpty()) {
							Intent sendIntent = new Intent(
									"com.example.janetjacksonmadefornow.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// Copying every extra forwards the autoplay flag and intent, so
								// the updater's SAVED result can still trigger autoplay.
								sendIntent.putExtras(intent.getExtras());
							}
							sendIntent.putExtra("com.example.janetjacksonmadefornow.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							sendIntent.putExtra("com.example.janetjacksonmadefornow.extra.KEY", downloadUrl);
							sendIntent.putExtra("com.example.janetjacksonmadefornow.extra.PATH", filePath);
							// ContextCompat uses the foreground start on Android O and later and a
							// plain start on older versions.
							ContextCompat.startForegroundService(AudioCacheService.this,
																 sendIntent);
						}
					}
				}
			} else if ("com.example.janetjacksonmadefornow.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (current || cacheMap.isAvailable(downloadUrl)) {
						// Both counts default to 0 when the extra is missing.
						long bytesRead = intent.getLongExtra("com.example.janetjacksonmadefornow.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.example.janetjacksonmadefornow.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.TO_PATH");
						String fileName = "";
						if (filePath != null) {
							// Shows only the text after the last slash, falling back to a
							// backslash; for example /data/cache/a.mp3 shows a.mp3, and a path
							// with neither separator is shown whole.
							int slash = filePath.lastIndexOf('/');
							if (slash < 0) {
								slash = filePath.lastIndexOf('\\');
							}
							if (slash >= 0) fileName = filePath.substring(slash + 1);
							else fileName = filePath;
						}
						// The long byte counts are cast to int for the progress bar; using the
						// same notification id as startForeground updates the foreground
						// notification in place.
						Notification notification = getNotificationBuilder()
								.setContentText(fileName).setProgress((int)bytesTotal,
																	  (int)bytesRead, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.example.janetjacksonmadefornow.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (current || cacheMap.isAvailable(downloadUrl)) {
						// Releases tracking the same way as a finished download, but sends no
						// downloaded broadcast.
						cacheMap.setStatus(downloadUrl, CacheStatus.CANCELLED);
						if (current || isPendingDownload(downloadUrl)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(downloadUrl);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.example.janetjacksonmadefornow.FileDownloader.broadcast.ERROR".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (current || cacheMap.isAvailable(downloadUrl)) {
						cacheMap.setStatus(downloadUrl, CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra(
								"com.example.janetjacksonmadefornow.extra.ERROR_MESSAGE");
						// With a message, the error broadcast names the URL; without one, the
						// generic broadcastError is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent i = new Intent();
							i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.example.janetjacksonmadefornow.extra.ERROR_MESSAGE", errorMessage);
							i.putExtra("com.example.janetjacksonmadefornow.extra.FILE", downloadUrl);
							broadcastManager.sendBroadcast(i);
						} else {
							broadcastError();
						}
						if (current || isPendingDownload(downloadUrl)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(downloadUrl);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Ends the save tracked by savingFile; results for any other file name are ignored. On every
	 * outcome savingFile is cleared, and a file named in queuedFile is then loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.janetjacksonmadefornow.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// The save counts from its start, so a status change made while the saver ran
					// still makes isChanged true.
					lastSaveTime = savingTime;
					Intent i = new Intent();
					i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.example.janetjacksonmadefornow.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(i);
					// Clearing savingFile allows another save of the same file, which startSaver
					// refuses while the name matches.
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.example.janetjacksonmadefornow.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.example.janetjacksonmadefornow.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles results from the updater, which records downloads belonging to another cache file.
	 * Only URLs still in pendingDownloads lower activeDownloads, so a result for a download this
	 * service did not track changes only what listeners hear.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.janetjacksonmadefornow.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String downloadUrl = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.KEY");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					String filePath = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.PATH");
					if (intent.getBooleanExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.example.janetjacksonmadefornow.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay target is no longer available
							}
						}
					}
					// Autoplay fires before this check, so it runs whether or not this service
					// tracked the download.
					if (isPendingDownload(downloadUrl)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(downloadUrl, filePath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// An untracked download is still announced, but the count is left alone.
						broadcastDownloaded(downloadUrl, filePath);
					}
				}
			} else if ("com.example.janetjacksonmadefornow.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String downloadUrl = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.KEY");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (isPendingDownload(downloadUrl)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.janetjacksonmadefornow.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String downloadUrl = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.KEY");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (isPendingDownload(downloadUrl)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles loader results. A plain load of currentFile adopts the registered map. A merge load
	 * folds the current map into the loaded file's map, adopts it, deletes the merged file and
	 * marks its name not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.janetjacksonmadefornow.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.example.janetjacksonmadefornow.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						// A merge of the current file into itself is skipped, so merged stays
						// false and nothing is broadcast.
						if (!fileName.equals(currentFile)) {
							// The loaded map is looked up in the static registry by its file name;
							// if none is registered, nothing is merged.
							AudioCacheMap cacheMap = getCacheMap(fileName);
							if (cacheMap != null) {
								cacheMap.mapListener = mapListener;
								cacheMap.statusListener = itemStatusListener;
								if (cacheMap != AudioCacheService.this.cacheMap) {
									if (AudioCacheService.this.cacheMap != null) {
										// The current entries go into the loaded map, which then
										// replaces the current one.
										cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
									}
								}
								AudioCacheService.this.cacheMap = cacheMap;
								// Registered under currentFile, so later saves of the current file
								// write the merged map.
								putCacheMap(currentFile, AudioCacheService.this.cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(fileName);
								final String cacheFileName = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onDeleteFinished(boolean success) {
											// the merged file is no longer needed, the result does not matter
										}
									}).execute(cacheFileName);
								}
								// After this, mergeCacheFile returns early for this name and
								// starts no further load of it.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0) {
									if (cacheMaps != null) {
										// The merged map stays registered only under currentFile.
										cacheMaps.remove(fileName);
									}
								}
								merged = true;
							}
						}
						if (merged) {
							// Setting lastChangeTime makes isChanged true, so the next
							// saveIfChanged writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A load result for a file that is no longer current is dropped here
						// without a broadcast.
						if (fileName.equals(currentFile)) {
							// mergeOld true merges the map that was in use while loading into the
							// loaded one.
							setCurrentFile(fileName, true);
							if (fileName.equals(queuedFile)) queuedFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
						}
					}
				}
			} else if ("com.example.janetjacksonmadefornow.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			} else if ("com.example.janetjacksonmadefornow.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FILENAME");
				// A missing merge source is only marked, so it is not requested again; no error is
				// sent for it.
				if (intent.getBooleanExtra("com.example.janetjacksonmadefornow.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.example.janetjacksonmadefornow.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FILENAME");
				// Errors from merge loads are dropped; only the load tracked in loadingFile
				// reports an error.
				if (!intent.getBooleanExtra("com.example.janetjacksonmadefornow.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file the current map belongs to; empty until switchCacheFile or
	 * setCurrentFile sets one.
	 */
	private String currentFile = "";
	/**
	 * savingFile and loadingFile hold the file with a save or load in progress, or empty when
	 * there is none; onCreate sets both to empty after registering the receivers that compare
	 * against them.
	 */
	private String savingFile, loadingFile, queuedFile="";
	/**
	 * Wall-clock milliseconds: lastChangeTime moves on status changes, loads and merges;
	 * savingTime is taken when a save starts; lastSaveTime copies savingTime when that save
	 * succeeds. isChanged compares lastChangeTime with lastSaveTime.
	 */
	private long lastChangeTime, lastSaveTime, savingTime;

	/**
	 * The map in use; read and replaced by the controller methods, the receivers and
	 * setCurrentFile, and set to null by onDestroy.
	 */
	AudioCacheMap cacheMap;

	/**
	 * Turns the map's delete results into deleted or error broadcasts.
	 */
	private AudioCacheMap.MapEvent mapListener = new AudioCacheMap.MapEvent() {
		@Override
		public void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Optional outside listener, called after each status broadcast.
	 */
	private CacheStatusListener statusListener;
	/**
	 * Installed on every map that becomes current. It stamps lastChangeTime so isChanged sees the
	 * change, broadcasts the status by enum name with its key, then forwards to statusListener.
	 */
	private CacheStatusListener itemStatusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.example.janetjacksonmadefornow.extra.STATUS", status.name());
			i.putExtra("com.example.janetjacksonmadefornow.extra.FILE", key);
			broadcastManager.sendBroadcast(i);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * A map exists from construction, so controller calls made before onCreate find one; it gets
	 * no status listener until onCreate.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(mapListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. This one is low importance,
		// with no lights, vibration, badge or lock-screen display, and its id matches the one used
		// in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
																			  getString(R
																								.string
																								.audio_manager_notification_channel),
																			  NotificationManager
																					  .IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A map that is null or is the shared EMPTY map is replaced before the listener is
		// attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = itemStatusListener;
		// Each receiver is registered only while its field is null, and onDestroy clears the field
		// after unregistering.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.example.janetjacksonmadefornow.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.janetjacksonmadefornow.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.janetjacksonmadefornow.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.janetjacksonmadefornow.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.janetjacksonmadefornow.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.example.janetjacksonmadefornow.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.janetjacksonmadefornow.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.janetjacksonmadefornow.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.example.janetjacksonmadefornow.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.janetjacksonmadefornow.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.janetjacksonmadefornow.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.janetjacksonmadefornow.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.example.janetjacksonmadefornow.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.janetjacksonmadefornow.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.janetjacksonmadefornow.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so this instance receives none of the
		// saver's results.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is cleared, since saveIfChanged passes cacheMap to startSaver.
		saveIfChanged();
		// The listeners are detached because the static registry can still hold this map after the
		// service is gone.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.example.janetjacksonmadefornow.AudioCache.action.START")) {
			// starting the service is all that is needed
		} else if (action.equals("com.example.janetjacksonmadefornow.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FILENAME");
			// An empty file name falls back to the current file.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			// With ONLY_IF_CHANGED the save runs only when a change came after the start of the
			// last successful save.
			if (!intent.getBooleanExtra("com.example.janetjacksonmadefornow.extra.ONLY_IF_CHANGED", false) || isChanged()) {
				saveCacheFile(fileName);
			}
		} else if (action.equals("com.example.janetjacksonmadefornow.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			loadFile(fileName);
		} else if (action.equals("com.example.janetjacksonmadefornow.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.example.janetjacksonmadefornow.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FROM_URI");
			boolean overwriteExisting = intent.getBooleanExtra("com.example.janetjacksonmadefornow.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(
					"com.example.janetjacksonmadefornow.extra.AUTOPLAY_INTENT");
			// autoplayIntent may be null; enqueueDownload sends it only when present.
			enqueueDownload(key, overwriteExisting, autoplay, autoplayIntent);
		} else if (action.equals("com.example.janetjacksonmadefornow.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.FROM_URI");
			deleteCachedFile(key);
		}
		// START_NOT_STICKY keeps the system from restarting the service after it is killed unless
		// intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	private boolean isChanged() {
		// Equal times count as unchanged, so a change stamped in the same millisecond as the save
		// start is not seen.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so progress updates only change the text and the bar; it posts to
		// the audio_cache channel, ongoing and alerting once.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat
					.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * If no map is registered for the name, an empty one is registered and a load is requested.
	 * With mergeOld, the map in use is merged into the registered one before it becomes current.
	 */
	private void setCurrentFile(String fileName, boolean mergeOld) {
		AudioCacheMap map = getCacheMap(fileName);
		// The empty map is installed at once so the service keeps working while the loader fills
		// the file; the loader's LOADED result then calls this method again to adopt the
		// registered map.
		if (map == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = itemStatusListener;
			putCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			map.mapListener = mapListener;
			map.statusListener = itemStatusListener;
			// Skipped when the registered map is already current, so a map is never merged into
			// itself.
			if (mergeOld && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// currentFile changes last, so loadFile and putCacheMap above use the given name, not the
		// old current file.
		currentFile = fileName;
	}

	private void saveIfChanged() {
		// Saves under currentFile; with no current file, startSaver ignores the empty name.
		if (isChanged()) {
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * The old file's map is registered and saved under its own name first. mergeOld false keeps its
	 * entries out of the new file. With no current file yet, mergeOld true carries entries gathered
	 * so far into the first file chosen.
	 */
	public void switchCacheFile(String newFileName) {
		if (newFileName.length() <= 0) return;
		if (cacheMap != null) {
			if (newFileName.equals(currentFile)) return;
			String oldFileName;
			if (currentFile == null || currentFile.length() <= 0) {
				setCurrentFile(newFileName, true);
				return;
			}
			oldFileName = currentFile;
			putCacheMap(oldFileName, cacheMap);
			// The save starts before the switch, so it writes the old map under the old name.
			saveCacheFile(oldFileName);
		}
		// Also reached when cacheMap is null, which makes the new file current with no merge.
		setCurrentFile(newFileName, false);
	}

	/**
	 * Asks the loader to load another cache file for merging into the current map, unless that
	 * name is the current file or was marked not found; the loader receiver completes the merge.
	 */
	public void mergeCacheFile(String newFileName) {
		boolean notFound = false;
		if (newFileName.length() <= 0) return;
		if (newFileName.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			// Names are marked by markNotFound after a merge or when the loader could not find a
			// merge source.
			if (prefs != null) notFound = prefs.getBoolean("notfound_" + newFileName, false);
		}
		if (notFound) return;
		if (!newFileName.equals(currentFile)) {
			Intent j = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			j.putExtra("com.example.janetjacksonmadefornow.extra.FILENAME", newFileName);
			j.putExtra("com.example.janetjacksonmadefornow.extra.MERGE_AND_DELETE", true);
			startService(j);
		}
	}

	/**
	 * Starts the loader unless a load of the same name is already in flight; loadingFile is set
	 * before the start, and the loader receiver clears it.
	 */
	void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.example.janetjacksonmadefornow.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(i);
			if (fileName.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	private void saveCacheFile(String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * Refuses an empty name, a null map, or a second save of the file already being saved. The map
	 * is registered under the name so the saver can read it from the static registry, and
	 * savingTime is taken before the start so changes made during the save stay newer.
	 */
	private void startSaver(String fileName, AudioCacheMap mapToSave) {
		if (fileName != null && fileName.length() > 0 && mapToSave != null && !fileName
				.equals(savingFile)) {
			Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			putCacheMap(fileName, mapToSave);
			i.putExtra("com.example.janetjacksonmadefornow.extra.FILENAME", fileName);
			savingFile = fileName;
			savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, i);
		}
	}

	/**
	 * Persists a flag under notfound_ plus the name in the AudioCacheService preferences; apply
	 * writes asynchronously, and nothing here clears the flag.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
																				Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * These setters do nothing once onDestroy has set cacheMap to null.
	 */
	@Override
	public void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public void setStatus(String key, CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public void setComplete(String key, boolean complete) {
		if (cacheMap != null) {
			cacheMap.setComplete(key, complete);
		}
	}

	private void addPendingDownload(String downloadUrl) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(downloadUrl);
	}

	@Override
	public boolean downloadFile(String downloadUrl) {
		return enqueueDownload(downloadUrl, false, false, null);
	}

	/**
	 * False for a null URL and while no download is tracked.
	 */
	boolean isPendingDownload(String downloadUrl) {
		return pendingDownloads != null && downloadUrl != null && pendingDownloads.contains(downloadUrl);
	}

	/**
	 * Only queued or downloading items are cancelled; the downloader's CANCELLED result then
	 * updates the status and the count. Sending currentFile makes that result count as current.
	 */
	@Override
	public void cancelDownload(String downloadUrl) {
		if (cacheMap != null && downloadUrl != null && downloadUrl.length() > 0) {
			CacheStatus status = cacheMap.getStatus(downloadUrl);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.example.janetjacksonmadefornow.FileDownloader.action.CANCEL", null,
												 getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", downloadUrl);
				cancelIntent.putExtra("com.example.janetjacksonmadefornow.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.example.janetjacksonmadefornow.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true whenever the cache is writable and the URL is in it, even when the path is
	 * empty or the delete later fails; those outcomes arrive only as deleted or error broadcasts.
	 */
	@Override
	public boolean deleteCachedFile(String downloadUrl) {
		boolean success = false;
		if (cacheMap != null && downloadUrl != null && downloadUrl.length() > 0) {
			if (CacheSettings.isCacheWritable() && cacheMap.isInCache(downloadUrl)) {
				final String key = downloadUrl;
				final String path = cacheMap.getCachedPath(key);
				if (path != null && path.length() > 0) {
					final File f = new File(path);
					// The map outlives this service, which may be destroyed before the delete ends.
					final AudioCacheMap map = cacheMap;
					// A file already gone is reset at once, with no deleted broadcast.
					if (f.exists()) {
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onDeleteFinished(boolean success) {
								if (success) {
									// Resetting complete and setting READY lets the URL be
									// downloaded again.
									map.setComplete(key, false);
									map.setStatus(key, CacheStatus.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastFileError(key,
																   getString(R.string
																					 .unable_to_delete_file,
																			   path));
								}
							}
						});
						deleter.execute(path);
					} else {
						cacheMap.setComplete(key, false);
						cacheMap.setStatus(key, CacheStatus.READY);
					}
				}
				success = true;
			}
		}
		return success;
	}

	/**
	 * Returns true when the URL is already tracked, already cached with its file present, or
	 * started now; false for a null or empty URL, a missing map or a cache that cannot be written.
	 */
	public boolean enqueueDownload(String downloadUrl, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(downloadUrl)) return true;
		if (cacheMap != null && downloadUrl != null && downloadUrl.length() > 0) {
			// A cached entry counts only while its file still exists; otherwise the download
			// starts again under the same key.
			if (!overwriteExisting && cacheMap.isInCache(downloadUrl)) {
				String filePath = cacheMap.getCachedPath(downloadUrl);
				File f = new File(filePath);
				if (f.exists()) {
					cacheMap.setStatus(downloadUrl, CacheStatus.READY);
					Intent i = new Intent();
					i.setAction("com.example.janetjacksonmadefornow.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", downloadUrl);
					i.putExtra("com.example.janetjacksonmadefornow.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(i);
					if (autoplay && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// the autoplay target is no longer available
						}
					}
					return true;
				}
			}
			if (CacheSettings.isCacheWritable()) {
				cacheMap.setStatus(downloadUrl, CacheStatus.QUEUED);
				File directory = new File(cacheMap.getDirectory());
				// The result of mkdirs is ignored; it also returns false when the directory
				// already exists.
				directory.mkdirs();
				// The new path is stored in the map, and the TO_PATH extra below reads it back
				// from there.
				String newFilePath = cacheMap.createPath(downloadUrl);
				cacheMap.setPath(downloadUrl, newFilePath);
				Intent j = new Intent(this, FileDownloader.class);
				j.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", downloadUrl);
				j.putExtra("com.example.janetjacksonmadefornow.extra.TO_PATH", cacheMap.getCachedPath(downloadUrl));
				j.putExtra("com.example.janetjacksonmadefornow.extra.ACCEPT_HEADER", "audio/*");
				j.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY",
							   autoplay);
				j.putExtra("com.example.janetjacksonmadefornow.extra.AUDIO_CACHE_FILENAME", currentFile);
				j.putExtra("com.example.janetjacksonmadefornow.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					j.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets false here; overwriteExisting only decides whether
				// the cache check above runs.
				j.putExtra("com.example.janetjacksonmadefornow.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				// text/html is passed to the downloader as an unacceptable response type.
				j.putStringArrayListExtra("com.example.janetjacksonmadefornow.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Each started download counts as one active download, and the service goes
				// foreground so it keeps running while downloads continue.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
				startService(j);
				// Tracked after the start, so a repeat call for the same URL returns at the first
				// line without starting another download.
				addPendingDownload(downloadUrl);
				return true;
			}
		}
		return false;
	}

	@Override
	public CacheItem getCacheItem(String key) {
		// Without a map an empty item is returned, never null.
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public boolean isAvailable(String key) {
		if (cacheMap != null) {
			return cacheMap.isAvailable(key);
		} else {
			return false;
		}
	}

	@Override
	public boolean isInCache(String key) {
		if (cacheMap != null) {
			return cacheMap.isInCache(key);
		} else {
			return false;
		}
	}

	@Override
	public String getCachedPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getCachedPath(key);
		} else {
			// Returns an empty string, not null, when there is no map.
			return "";
		}
	}
}
