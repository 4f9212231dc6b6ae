/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches by action: load reads a
 * Playlist.PlaylistStore from a file and checks its age, expand builds a new playlist from the
 * current one plus four string-array resources through a Playlist.PlaylistExpander, and save
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static getStatus and isXxx helpers can read it from other
 * components. The static currentPlaylist is shared state: successful loads and expansions replace
 * it, while expand and save read it. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a flag and cancels the live store or expander before queued work sees them.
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

public class Audio377556_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix hands it out
     * so receivers can match them.
     */
    private static final String ACTION_PREFIX =
            "com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.";

    // extras use a different prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
            "com.example.janetjacksonmadefornow.PlaylistManager.";

    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final  String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_FILE =
            "com.example.janetjacksonmadefornow.Audio377556.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * local broadcast manager for interaction with others components
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Set only in onStartCommand; nothing in this class resets it, so it stays true for the rest
     * of this service instance and affects every later load and expand it handles.
     */
    private volatile boolean cancelled;

    /**
     * Holds the store of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Holds the expander of the latest expand request so cancellation can reach it from outside
     * the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 makes loadPlaylist skip the age test, so a readable file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio377556_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }


    public Audio377556_PlaylistManager() {

        // The name labels the IntentService worker thread.
        super("Audio377556_PlaylistManager");
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, or the store is still busy.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {

        Playlist playlist = null;

        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {

                // The time is taken before load, so age runs from request start. Example: present
                // 1,000,000 and lastModifiedMillis 940,000 give age 60,000, accepted with max age
                // 86,400,000 but STALE with max age 30,000. A negative age is STALE unless max age
                // is 0 or less.
                long present = System.currentTimeMillis();
                store.load(this, playlistFilename);
                // If the store is still loading or saving, playlist stays null and the status is
                // left as the caller set it.
                if (! store.isLoading() && ! store.isSaving()) {
                    long age = present - store.lastModifiedMillis;
                    if (maxAgeMillisecs <= 0
                            || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller replaces currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value persisted by setStatus, so it answers even from another component or after
     * the service stopped; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFERENCE_STATUS)) {
            // valueOf needs the exact enum name that setStatus writes.
            String s = settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio377556_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean saved = false;

        // A null playlist or a null or empty filename skips writing and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && playlistFilename != null && ! "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, playlistFilename);
                    // Reached only when store.save returned without throwing; an IOException
                    // leaves saved false and leads to ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    // notify interested receiver(s) that save has just been done
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }

    }

    /**
     * Field and preference change together; commit writes synchronously on the calling thread, so
     * the static readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The broadcast carries the current status name, so callers set the failure status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the helpers below, reads the persisted status rather than a live instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        /*
         create local broadcast manager for interaction with others components
         */
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* we do not cancel what's running if we are saving; otherwise a running load or
        expansion is cancelled
        */
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                // Only a store that is still busy is marked; a finished one keeps its state.
                if (store.isLoading() || store.isSaving()) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }

        // Unlike the store, the expander is cancelled even while a save is under way.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. Consequently, if this method consumes too much CPU time, it can
     * block the other components of your application.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisting LOADING first keeps isLoadingOrExpanding true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, one day; createLoadIntent always passes
                // 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename fails at once, before any store is created.
                if (playlistFilename != null && ! "".equals(playlistFilename)) {

                    // Besides the result, this replaces store and sets the status that the
                    // branches below rely on.
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // A store still loading after loadPlaylist returned is treated as cancelled,
                    // as is a cancel flag or a cancelled expander left from an earlier request.
                    if (cancelled ||
                            (store != null && store.isLoading())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // notify registered receivers of loaded playlist
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load, so after a
                                // failed load the earlier playlist remains for expand and save.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // notify registered receivers of failure to load playlist
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                            // or still LOADING when the store was saving.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works from a local copy so a call to setCurrentPlaylist during expansion does
                // not change the source.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;

                    final String sourcePlaylistId = sourcePlaylist.id;
                    // All four resource ids must be supplied; 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String targetFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (! "".equals(targetFileName))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource is read, so a cancelled instance ends every
                    // expand request here with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist == null) {
                            expandedPlaylist = null;
                        } else {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander =
                                        new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                sourcePlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    // Directories, folder and owner class are copied from the
                                    // source before expand runs, so the built playlist carries the
                                    // same locations.
                                    expander.audioDir = sourcePlaylist.audioDir;
                                    expander.coverDir = sourcePlaylist.coverDir;
                                    expander.artDir = sourcePlaylist.artDir;
                                    expander.folder = sourcePlaylist.folder;
                                    expander.ownerClass = sourcePlaylist.ownerClass;
                                    expandedPlaylist = expander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander wins even if a playlist was built, so nothing is
                    // published or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Status is set before AudioService is told and before receivers see the
                        // expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // notify registered receivers of expanded playlist
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // savePlaylist then overwrites the persisted EXPANDED with SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, targetFileName);
                        }

                    } else {
                        // Reached when resources were unavailable or the expander built nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // No current playlist, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist ends in ERROR_SAVING with
                // an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing; this action is taken care of in onStartCommand()
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so cancelling reaches a request
        // already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // set "cancelled" flag so that onHandleIntent() won't keep on working
                cancelled = true;

                // if there is a cancelable action going on, let's cancel it quickly, please
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // let's not wait to handle that intent, let's just anticipate the end of the story
                stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass, so it is queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
