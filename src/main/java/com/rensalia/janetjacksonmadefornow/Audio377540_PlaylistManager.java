/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: load
 * reads a file through Playlist.PlaylistStore, expand builds a new playlist from the static
 * lastPlaylist plus four string-array resources through Playlist.PlaylistExpander, and save writes
 * lastPlaylist back to a file. Each step records a PlaylistStatus in a volatile field and in
 * shared preferences, so the static query helpers can check progress without a service instance.
 * Cancel requests are caught in onStartCommand on the main thread. Expanding or saving needs an
 * earlier successful load or expand to have set lastPlaylist.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist operations on a
 * background thread and messaging back the results using
 * {@link android.support.v4.content.LocalBroadcastManager} broadcasts sent using the Intents specified.
 */
public class Audio377540_PlaylistManager extends IntentService {

    /**
     * Common start of the action and broadcast names, so a receiver can match all of them by
     * prefix (see getActionPrefix).
     */
    private static final String PLAYLIST_MANAGER_PREFIX =
            "com.example.janetjacksonmadefornow.Audio377540.PlaylistManager."
            ;

    /** name of the shared preferences holding the last status */
    private static final String PREFERENCES_NAME =
            "com.example.janetjacksonmadefornow.Audio377540.PlaylistManager"
            ;
    /** preference key of the last status */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Package-visible so other classes can build request intents from the same names.
     */
    static final String ACTION_PREFIX = PLAYLIST_MANAGER_PREFIX + "action.";

    /**
     * Acted on in onStartCommand rather than onHandleIntent, because IntentService handles queued
     * intents one after another, so a queued cancel would only be seen after the running request
     * had finished.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * expands the last playlist and optionally saves it
     * @see #EXTRA_SAVE_AFTER_EXPANDING
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    /** loads an existing playlist only */
    static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD"  ;
    /** stores a playlist only */
    private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE"  ;



    /**
     * Every extra key below starts with this prefix.
     */
    private static final String PLAYLIST_EXTRA_PREFIX =
            "com.example.janetjacksonmadefornow.PlaylistManager.extra.";

    /** String array resource id with file names */
    private static final String EXTRA_FILES_RES_ID  =
            PLAYLIST_EXTRA_PREFIX  + "FILES_RES_ID" ;
    /** String array resource id with titles */
    private static final String EXTRA_TITLES_RES_ID =
            PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID"
            ;
    /** String array resource id with descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"
            ;
    /** String array resource id with track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID"
            ;
    /**
     * Tells the service where to find or put the file storing the playlist.
     */
    static final String EXTRA_FILENAME    =
            PLAYLIST_EXTRA_PREFIX + "FILENAME"
            ;
    /** maximum age of the playlist file in milliseconds */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS"
            ;
    /** whether the playlist is to be saved after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"
            ;
    /**
     * Carried by the loaded and expanded broadcasts and by expand errors, holding the playlist's
     * id.
     */
    static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID";
    /** name of the current {@link PlaylistStatus} */
    static final String EXTRA_STATUS =
            PLAYLIST_EXTRA_PREFIX + "STATUS"
            ;


    /** broadcast result intent, with appropriate status */
    private static final String PLAYLIST_BROADCAST_PREFIX =
            PLAYLIST_MANAGER_PREFIX + "broadcast."
            ;
    /**
     * Sent for rejected, failed or cancelled requests; EXTRA_STATUS tells receivers which case
     * occurred.
     */
    private static final String BROADCAST_ERROR =
            PLAYLIST_BROADCAST_PREFIX + "ERROR"
            ;
    /**
     * Carries only the file name and playlist id; receivers fetch the playlist itself through
     * getLastPlaylist.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED"
            ;
    private static final String BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED"
            ;
	/**
	 * Static so the playlist outlives this service instance, which may be destroyed between
	 * requests; set after each successful load or expand and read as the input of expand and save.
	 */
	private static Playlist lastPlaylist;
    static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED"
            ;
    /**
     * Sent when loading returned no playlist without being cancelled: stale, not found, an IO
     * error, or a store that reported failure.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"
            ;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds the running store so onStartCommand and onDestroy, on the main thread, can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistStore fileTask;

    private volatile Playlist.PlaylistExpander expander;

	/** local broadcast channel */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Mirrored into shared preferences by setStatus; error broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted status, so it reports the last recorded step rather than whether a
     * worker thread is still running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True for LOADING or EXPANDING, the two states in which the result of a load or expand is
     * still pending.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)
                );
    }

    /**
     * Expanding counts as saving too, since an expand request may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)
                );
    }

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio377540_PlaylistManager() {
        super("Audio377540_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist for this service.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent load = new Intent(ACTION_LOAD, null, context, Audio377540_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist; without this extra,
        // onHandleIntent would default to 86400000 ms (24 × 60 × 60 × 1000, one day).
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Loads a playlist from a file unless the file is older than
     * maxAgeMillisecs (a value of 0 or less accepts any age).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        fileTask = new Playlist.PlaylistStore();
        if (fileTask != null) {
            try {
                long milliSecsOld = 0L;
                // The time is taken before loading, so the age measures the file against the
                // moment the request began.
                final long now = System.currentTimeMillis();

                // May throw FileNotFoundException, which is a subclass of IOException and
                // therefore has to be caught first below.
                fileTask.load(this, filename);
                // On this path the status stays LOADING and null is returned; onHandleIntent then
                // decides between a cancel error and a not-loaded broadcast.
                if (fileTask.isCancelled() || fileTask.hasFailed()) {
                    // cancelled or failed: nothing to return
                } else {
                    milliSecsOld = (now - fileTask.lastModifiedMillis);
                    // With maxAge 86400000 and a file modified 90000000 ms before now,
                    // milliSecsOld exceeds the limit and the file is STALE; a negative age,
                    // meaning a modification time in the future, is also treated as stale whenever
                    // a limit is set.
                    if ((maxAgeMillisecs > 0) && ((milliSecsOld < 0) || (milliSecsOld > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        result = fileTask.createPlaylist(this);
                        // The status is FRESH before AudioService is notified, so readStatus
                        // already reports success during that call.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the last stored status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((sp != null) && sp.contains(PREFERENCE_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setStatus is the only writer and stores name(), so renaming a PlaylistStatus
            // constant would break values stored by older runs.
            result = PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Gets the local broadcast channel.
     */
    @Override
	public void onCreate() {
		super.onCreate();
        // Every result goes through this broadcaster, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
     * Cancels a file task or an expansion still in progress when the service
     * is destroyed; a running save is left to finish.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left running so the file is written completely; loads and
        // expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isLoading() || fileTask.isSaving()) {
                    fileTask.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Saves a playlist to a file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as failed, so a null playlist or a null or empty file name goes straight to the
        // ERROR_SAVING branch.
        boolean saveFailed = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistStore(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                saveFailed = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Passes the file name only; broadcastError leaves the extra out when it is null.
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Keeps the new status and stores its name in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously on the worker thread, so the stored status is already
		// visible to readStatus by the time the following broadcast is sent.
		status = newStatus;
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Send an Intent to report a not or not totally accomplished service request.
     *
     * @param filename corresponds to EXTRA_FILENAME in sent Intent only if filename != null.
     * @param playlistId corresponds to EXTRA_PLAYLIST_ID in sent Intent only if playlistId != null.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status comes from the field, so callers must call setStatus before this.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

	static Playlist getLastPlaylist(){
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist){
		lastPlaylist = playlist;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, files older than one day are rejected.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and must be reported as CANCELLED_LOADING rather than not
                    // loaded.
                    if ((cancelled ||
                         ((fileTask != null) && fileTask.isCancelled()) ||
                         ((expander != null) && expander.isCancelled())
                        )
                       ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
   							// Stored before the broadcast goes out, so receivers calling
   							// getLastPlaylist get this playlist.
   							lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
   				// A local snapshot, so the input stays fixed even if lastPlaylist is replaced
   				// during expansion.
   				Playlist inputPlaylist = lastPlaylist;
				String playlistId = null;
   				if (inputPlaylist != null) {
					playlistId = inputPlaylist.id;
					// A resource id of 0 names no array, so getStringArray would throw
					// Resources.NotFoundException; callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing file name with the save flag set
					// still leads to savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
														intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (inputPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the input's id and name, and the lines below
							// copy its other metadata.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = inputPlaylist.author;
                                expander.info = inputPlaylist.info;
								expander.description = inputPlaylist.description;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                expander.ownerClass = inputPlaylist.ownerClass;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled during expand is reported as a cancel even when build
					// still returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the expanded playlist before any broadcast
						// receiver does.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the input, so a later expand or save
							// starts from it.
							lastPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// Reached when no playlist has been loaded or expanded yet; playlistId is null
					// here, so the error carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the stored playlist; the request intent supplies only the file name.
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
     * reach the running request at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // set cancel flag
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any store or expander
                // still in progress.
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass and queued; onHandleIntent ignores
        // it when it gets there.
        return super.onStartCommand(intent, flags, startId);
    }
}
