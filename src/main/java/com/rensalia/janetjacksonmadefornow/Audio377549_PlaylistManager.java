package com.rensalia.janetjacksonmadefornow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued start intent in turn on one worker thread and stops itself when
 * the queue is empty. Status lives both in _status and in shared preferences, so the static
 * readStatus helpers work without a service instance.
 */
public class Audio377549_PlaylistManager
    extends IntentService {

    // Asynchronous start actions.
    private static final String PREFIX = "com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Cancel is acted on in onStartCommand as soon as it arrives, not when its turn comes in the
     * queue.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";


    // Status broadcasts.
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * All status broadcasts go through LocalBroadcastManager, so only receivers in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";


    // Broadcast manager;
    private LocalBroadcastManager _broadcastManager;


    // Extra keys.
    private static final String EXTRA_PREFIX = "com.example.janetjacksonmadefornow.PlaylistManager.extra.";
    /**
     * EXTRA_PREFIX differs from PREFIX, so senders and receivers must use these constants rather
     * than building keys from PREFIX.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


    // Shared preferences name and keys.
    private static final String PREFS_NAME = "com.rensalia.janetjacksonmadefornow.Audio377549.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";


    // Default maximum age for a saved playlist (1 day).
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;


    // Current playlist.
    private static Playlist _playlist;


    // State fields.
    private volatile Playlist.PlaylistStore _store;
    private volatile Playlist.PlaylistExpander _expander;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean _cancelled;


    // Status.
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;


    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor(s).
    //
    public Audio377549_PlaylistManager() {
        super("Audio377549_PlaylistManager");
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Factory method for commonly used intents.
    //

    // Create a "load" intent
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        final Intent intent = new Intent(ACTION_LOAD,
                                         null,
                                         context,
                                         Audio377549_PlaylistManager.class);

        // Fill in standard extras.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // Return intent.
        return intent;
    }

    // Load playlist.
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        // Create store.
        _store = new Playlist.PlaylistStore();
        // Returns null on any failure. NOT_FOUND, ERROR_LOADING or STALE is recorded when that is
        // the cause. On cancel or store error no status is set, so it stays LOADING.
        if (_store != null) {
            // Handle loading exception.
            try {
                // Record time for age management.
                long currTime = System.currentTimeMillis();

                // Load the playlist.
                _store.load(this, filename);

                // If cancelled or failed, exit.
                if (_store.isCancelled() || _store.hasFailed()) {
                    return null;
                }

                // See if playlist is too old.
                long age = currTime - _store.lastModifiedMillis;
                // currTime is taken before the load, so time spent loading does not count toward
                // age. A timestamp in the future (negative age) also counts as stale. Example: max
                // 86,400,000 and saved 25 h earlier gives age 90,000,000, so STALE.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    // Playlist is too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Create Playlist from store.
                final Playlist playlist = _store.createPlaylist(this);

                // Save "fresh" status if successfully loaded.
                setStatus(PlaylistStatus.FRESH);

                // Tell AudioService that we have a new current playlist.
                AudioService.onPlaylistLoaded(playlist);

                // Return playlist.
                return playlist;
            }
            catch (FileNotFoundException e) {
                // Save "not found" status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // Save "error" status.
                e.printStackTrace();
                // Reached only for IOExceptions other than FileNotFoundException. The subclass
                // must be caught first or this does not compile.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return null upon failure.
        return null;
    }

    /**
     * Returns the last persisted status, which may come from an earlier run of the app.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Presume unknown status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get shared preferences.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // If we already have a status preference then read it.
            if (prefs.contains(PREFS_STATUS)) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. The value is only ever written by setStatus.
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        // Return status.
        return status;
    }
    /**
     * Must return the same text as PREFIX.
     */
    public static String getPrefix() { return "com.example.janetjacksonmadefornow.Audio377549.PlaylistManager."; }

    /**
     * Replaces the current playlist without changing status or sending a broadcast.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        _playlist = playlist;
    }

    /**
     * A null playlist or a null or empty filename leads to ERROR_SAVING and an error broadcast.
     * Only a successful save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // Make sure we have something to save.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save "saving" status.
            setStatus(PlaylistStatus.SAVING);

            // Create store for the playlist.
            _store = new Playlist.PlaylistStore(playlist);
            if (_store != null) {
                // Handle saving exception.
                try {
                    // Save playlist.
                    _store.save(this, filename);

                    // Save "saved" status.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that "save" action has completed.
                    // Set up broadcast intent.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Fill in result extras.
                    intent.putExtra(EXTRA_FILENAME, filename);

                    // Send the broadcast.
                    _broadcastManager.sendBroadcast(intent);
                    // Skips the error status and error broadcast below.
                    return;
                }
                catch (IOException e) {
                    // Falls through to the error path below.
                    e.printStackTrace();
                }
            }
        }

        // Save "error" status.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast error.
        broadcastError(filename, null);
    }


    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Lifecycle method overrides.
    //

    @Override
    public void onCreate() {
        // Hand off to base class method.
        super.onCreate();

        // Get broadcast manager.
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while the status is SAVING, so only loads are cut off here.
        if (_status != PlaylistStatus.SAVING) {
            if (_store != null && (_store.isLoading() || _store.isSaving())) {
                // Cancel any synchronous load.
                _store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }

        if (_expander != null && (_expander.isPending() || _expander.isRunning())) {
            // Cancel any synchronous expansion.
            _expander.cancel();
        }

        // Hand off to base class method.
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Actions that match none of the branches are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // If we have an intent.
        if (intent != null) {
            // Process according to action.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Save "loading" status.
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent. createLoadIntent always
                // supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null filename gives an error broadcast without a filename extra.
                if (filename == null || "".equals(filename)) {
                    // No filename, error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Load the playlist.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked before the result, so a cancelled load never sends PLAYLIST_LOADED
                    // even when a playlist came back.
                    if (_cancelled || (_store != null && _store.isCancelled()) || (_expander != null && _expander.isCancelled())) {
                        // Loading process has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Successful load.
                        if (playlist != null) {
                            // Broadcast that playlist has been loaded.
                            // Set up broadcast intent.
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Fill in result extras.
                            _playlist = playlist;
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            // _playlist is set just above, so this id is the newly loaded one. A
                            // later EXPAND intent works on it.
                            bintent.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);

                            // Send the broadcast.
                            _broadcastManager.sendBroadcast(bintent);
                        }
                    }
                    else {
                        // Broadcast that load has failed.
                        // Set up broadcast intent.
                        Intent bintent = new Intent();
                        // EXTRA_STATUS carries the reason loadPlaylist recorded, or LOADING if the
                        // store reported an error.
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Fill in result extras.
                        bintent.putExtra(EXTRA_STATUS, _status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);

                        // Send the broadcast.
                        _broadcastManager.sendBroadcast(bintent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Save "expanding" status.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the playlist, saving it as "filename" if "save" is true.
                // Make sure we have a current playlist to expand.
                Playlist oldPlaylist = _playlist;
                // Expansion always works on the static current playlist. Without one, the error
                // broadcast has no filename or playlist id.
                if (oldPlaylist != null) {
                    // Captured now because _playlist is replaced once expansion succeeds.
                    final String playlistId = oldPlaylist.id;
                    // Get intent extras.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then records ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                                            false));
                    Playlist newPlaylist = null;
                    // A cancel intent handled earlier makes this and every later expansion by this
                    // instance report CANCELLED_EXPANDING.
                    if (_cancelled) {
                        // The expansion process has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    // Create expander to expand current playlist.
                    else if (oldPlaylist != null) {
                        // Get resources.
                        Resources res = getResources();
                        if (res != null) {
                            // Only id and name go to the constructor. The other playlist fields
                            // are copied below.
                            _expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (_expander != null) {
                                // Get string arrays from resources using passed-in ids.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy other playlist stats into expander.
                                _expander.description = oldPlaylist.description;
                                _expander.imageUrl = oldPlaylist.imageUrl;
                                _expander.author = oldPlaylist.author;
                                _expander.category = oldPlaylist.category;
                                _expander.ownerClass = oldPlaylist.ownerClass;

                                // Expand current unexpanded playlist, creating new playlist.
                                newPlaylist = _expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // See if we were cancelled.
                    if (_expander != null && _expander.isCancelled()) {
                        // The expansion process has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Uses the id captured before expansion, since the cancelled expansion
                        // produced no new playlist.
                        broadcastError(null, playlistId);
                    }
                    else {
                        // The expansion process has not been cancelled.
                        // Were we successful?
                        if (newPlaylist != null) {
                            // Save "expanded" status.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Tell AudioService the expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            // Broadcast that expansion completed successfully.
                            // Set up broadcast intent.
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Fill in result extras.
                            _playlist = newPlaylist;
                            // _playlist now points to the expanded playlist before receivers are
                            // notified. AudioService was told about it first.
                            bintent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            // Send the broadcast.
                            _broadcastManager.sendBroadcast(bintent);

                            // Save new playlist if so instructed.
                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast, so receivers see
                                // EXPANDED first and then SAVED or ERROR.
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else {
                            // Save "error" status.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            // Broadcast that expansion has failed.
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // No current playlist to expand.
                    // Save "error" status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast error.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save "saving" status.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist under the passed-in filename.
                savePlaylist(_playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is already handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation.
        if (intent != null) {
            // Runs on the main thread as soon as the intent arrives. The intent still goes on to
            // super, so it is also queued, and onHandleIntent ignores it there.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Set flag.
                _cancelled = true;

                // Cancel store, expander as need be.
                if (_store != null) {
                    // Cancel any synchronous load.
                    _store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                // Without this, an expansion already running on the worker thread would run to
                // completion.
                if (_expander != null) {
                    // Cancel any synchronous expansion.
                    _expander.cancel();
                }

                // Stop ourselves.
                stopSelf();
            }
        }

        // Hand off to base class method.
        return super.onStartCommand(intent, flags, startId);
    }


    // Broadcast error.
    private void broadcastError(final String filename,
                                final String playlistId) {
        // Set up broadcast intent.
        Intent intent = new Intent();
        // EXTRA_STATUS is taken from _status, so callers must call setStatus before this.
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Fill in result extras.
        intent.putExtra(EXTRA_STATUS, _status.name());
        // Filename and playlist id are added only when non-null, so receivers must allow for them
        // to be missing.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Send the broadcast.
        _broadcastManager.sendBroadcast(intent);
    }

    // Return the current playlist.
    static Playlist getCurrentPlaylist() {
        return _playlist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expansion may be followed by a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status is written to the field and to preferences on every change, so readStatus
     * reflects it.
     */
    private void setStatus(final PlaylistStatus status) {
        // Save status field.
        _status = status;

        // Save status as shared preference.
        // Get shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Get shared preferences editor.
            android.content.SharedPreferences.Editor editor = prefs.edit();
            // commit() writes to storage before returning, so the status is persisted even if the
            // process ends right after. Its result is ignored.
            if (editor != null) {
                // Save status to preferences.
                editor.putString(PREFS_STATUS, status.name());
                // Be sure changes are committed.
                editor.commit();
            }
        }
    }
}
