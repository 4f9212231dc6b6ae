/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences under "STATUS", so other components can poll it
 * through readStatus and the is helpers. The static currentPlaylist links the actions: LOAD sets
 * it, EXPAND reads and replaces it, and SAVE writes it out. A CANCEL intent is handled on the main
 * thread in onStartCommand by flagging and cancelling the active store or expander. AudioService
 * is told about each successful load and expansion.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio377525_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; all results go through this in-process broadcaster.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save; CANCEL and onDestroy mark it cancelled through its state
	 * field so the worker can notice.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
	 * expanding; it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelRequested;
	
	// The playlist most recently loaded or expanded.
	private static Playlist currentPlaylist;
	
    public Audio377525_PlaylistManager() {
        // The string names the worker thread.
        super("Audio377525_PlaylistManager");      
    }
    
    public static String getActionPrefix() {
    	return "com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.";
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent loadIntent = new Intent("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.action.LOAD", null, context, Audio377525_PlaylistManager.class);
    	loadIntent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", filename);
    	loadIntent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	
    	return loadIntent;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Loads the file into a fresh store and returns a playlist only when it is fresh enough;
     * otherwise it returns null. If the store is cancelled or failed, the status is left as the
     * caller set it. Example: with maxAge 86400000, a file written 2 hours ago has age 7200000 and
     * is FRESH, while one written 25 hours ago is STALE. A negative age, meaning a timestamp after
     * the start time, counts as stale unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	this.store = new Playlist.PlaylistStore();
    	
    	if(this.store != null) {
    		try {
    			// The time is taken before loading, so load time does not add to the file's age.
    			long currentTimeMillis = System.currentTimeMillis();
    			this.store.load(this, filename);
    			
    			if(this.store.isCancelled() || this.store.hasFailed()) {
    				return playlist;
    			}
    			else {
    				long age = currentTimeMillis-this.store.lastModifiedMillis;
	
    				if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {	    				
    					playlist = this.store.createPlaylist(this);
    					this.setStatus(PlaylistStatus.FRESH);
    					// AudioService hears about the playlist before the PLAYLIST_LOADED
    					// broadcast goes out in onHandleIntent.
    					AudioService.onPlaylistLoaded(playlist);
    				}
    				else {
    					this.setStatus(PlaylistStatus.STALE);
    				}
    			}
    		}
    		catch(FileNotFoundException notFound) {
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException ioex) {
    			ioex.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    		
    	return playlist;
    }
    
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	    
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// A store that is loading or saving is marked cancelled unless the recorded status is
		// SAVING, so a save in progress can finish; a running or pending expander is cancelled
		// either way.
		if(this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving())) {
			this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		
		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if ("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.action.LOAD".equals(action)) {                
                this.setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is one day in milliseconds.
                final long maxAge = intent.getLongExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                if(filename != null && !("".equals(filename))) {                	
                	final Playlist playlist = this.loadPlaylist(filename, maxAge);
                	
                	// Cancellation is checked only after loading returns; it is reported as an
                	// ERROR broadcast with CANCELLED_LOADING and the filename.
                	if(this.cancelRequested || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                		this.broadcastError(filename, null);
                		return;
                	}
                	
                	if(playlist != null) {
                		if(playlist != null) {
                			Intent playlistLoadedIntent = new Intent();
                			playlistLoadedIntent.setAction("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_LOADED");
                			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// currentPlaylist is set before the broadcast, so receivers can read
                			// it at once through getCurrentPlaylist.
                			currentPlaylist = playlist;
                			playlistLoadedIntent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", filename);
                			playlistLoadedIntent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);                			
                			this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                		}
                	}
                	else {
                		Intent playlistNotLoadedIntent = new Intent();
                		playlistNotLoadedIntent.setAction("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                		// still LOADING when the store reported failure.
                		playlistNotLoadedIntent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.STATUS", this.status.name());
                		playlistNotLoadedIntent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", filename);
                		this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                	}            	
                }
                else
                {
	                	// A null or empty filename is reported as ERROR_LOADING without touching
	                	// the store.
	                	this.setStatus(PlaylistStatus.ERROR_LOADING);
	                	this.broadcastError(filename, null);
                }
            }
            else if ("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.action.EXPAND".equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND needs a playlist that was loaded or set earlier; with none, it reports
            	// ERROR_EXPANDING with no filename or id.
            	Playlist listToExpand = currentPlaylist;
            	
            	if(listToExpand != null) {
	            	final String id = listToExpand.id;
	            	// These four ids name parallel string arrays; the default 0 is not a valid
	            	// resource, and getStringArray throws Resources.NotFoundException for it.
	            	final int filesResId = intent.getIntExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResId = intent.getIntExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResId = intent.getIntExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResId = intent.getIntExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String filename = intent.getStringExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename) && intent.getBooleanExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	final Playlist expandedList;
	            	
	            	if(this.cancelRequested) {
	            		expandedList = null;
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, listToExpand.id);
	            		return;
	            	}
	            	else if (listToExpand == null) {
	            		expandedList = null;
	            	}
	            	else {            	
	            		final Resources res = this.getResources();
	            		
	            		if(res == null) {
	            			expandedList = null;
	            		}
	            		else {
			            	this.expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.name);
			            	
			            	if(this.expander != null) {
			            		final String[] trackFiles = res.getStringArray(filesResId);
			            		final String[] titles = res.getStringArray(titlesResId);
			            		final String[] descriptions = res.getStringArray(descriptionsResId);
			            		final String[] trackTypes = res.getStringArray(trackTypesResId);
			            		
			            		this.expander.name = listToExpand.name;
			            		this.expander.description = listToExpand.description;
			            		this.expander.author = listToExpand.author;
			            		this.expander.imageUrl = listToExpand.imageUrl;
			            		this.expander.ownerClass = listToExpand.ownerClass;
			            		// The new list takes its name, description, author, image and
			            		// owner class from the source list, and its tracks from the four
			            		// arrays.
			            		expandedList = this.expander.expand(trackFiles, titles, descriptions, trackTypes).build();
			            	}
			            	else {
			            		expandedList = null;
			            	}
		            	}
	            	}
	            	
	            	// A cancel that arrives while expand is running shows up here and is reported
	            	// as CANCELLED_EXPANDING with the list's id.
	            	if(this.expander != null && this.expander.isCancelled()) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, id);
	            		return;
	            	}
	            	
	            	if(expandedList != null) {
	            		this.setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(expandedList);
	            		
		            	if(expandedList != null) {
		            		Intent playlistExpandedIntent = new Intent();
		            		playlistExpandedIntent.setAction("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// currentPlaylist is replaced before the broadcast, so later EXPAND or
		            		// SAVE calls act on the expanded list.
		            		currentPlaylist = expandedList;
		            		playlistExpandedIntent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
		            		this.broadcastManager.sendBroadcast(playlistExpandedIntent);
		            	}
	            		
	            		// The save runs after PLAYLIST_EXPANDED is sent, so the status moves from
	            		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	            		if(saveAfterExpanding)
	            		{ 
	            			savePlaylist(expandedList, filename); 
	            		}
	            	}
	            	else {
	            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		this.broadcastError(null, id);
	            	}
            	}
            	else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null,  null);
            	}
            }
            else if ("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.action.SAVE".equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME");
            	// This saves currentPlaylist; if it is null or the filename is null or empty,
            	// savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            }
            else if ("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			
			if("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				
				if(this.store != null) this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				if(this.expander != null) this.expander.cancel();
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Wraps the playlist in a new store and writes it out. Success ends with SAVED and a
	 * PLAYLIST_SAVED broadcast carrying the filename. A null playlist, a bad filename or an
	 * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && (filename != null && !"".equals(filename))) {								
			this.setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistStore(playlist);
			
			if(this.store == null) return;
			
			try {
				this.store.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException ioex) {
				ioex.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus called right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Every ERROR broadcast carries the current status name; the filename and playlist id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(intent);		
	}
}
