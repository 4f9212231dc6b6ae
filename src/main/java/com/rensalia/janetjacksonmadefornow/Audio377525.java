/*
 * Shows one playlist of tracks on an Android screen, plays them through a bound AudioService and
 * tracks per-track downloads through a bound AudioCacheService. The playlist is either built at
 * once from four parallel resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio377525_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, cancels the cache sync, unbinds and unregisters, so service and broadcast state is live
 * only between those two calls. Playback commands go to the service as intents, and its state
 * broadcasts come back to update the seek bar, title and buttons. Row menus can also fetch track
 * info into dialogs and hand items to SetRingtoneService after write-settings and storage
 * permission checks.
 */
package com.rensalia.janetjacksonmadefornow;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rensalia.janetjacksonmadefornow.Playlist.RepeatMode;
import com.rensalia.janetjacksonmadefornow.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-tap and row-menu
 * listener, so PlaylistAdapter routes taps to onItemClick and menu creation to
 * onCreateItemContextMenu.
 */
public class Audio377525 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener {
	private static boolean debugEnabled = true;

	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop; the null checks there keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * URI for which isNewBadHtml answers false, so track info for a live stream with this URI
	 * skips the metadata fetch. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	int appIconId = -1;
	private int toolbarColor;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and list index carried across the
	 * write-settings screen, the rationale dialog and the permission result. -1 in both means
	 * nothing is pending, and every path that ends the flow sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionTarget = -1;
	private Toast toast = null;
	/**
	 * Tint colors for the controls; these defaults are replaced by applyThemeColors, which
	 * onCreate calls at the end.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * True only after onServiceConnected; cleared by onStop and by onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time while one is pending and onStop still unbinds a connection that has not
	 * yet connected.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags gate the matching row-menu entries in onCreateItemContextMenu and are checked
	 * again when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so every runnable posted to it runs on the UI
	 * thread; used to move dialog changes out of onPrepareDialog and out of background callbacks.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheController cacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Rotation of the default display when the screen was created, or -1 when no display was
	 * returned.
	 */
	private int displayRotation = -1;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
	 * and onCreate treats its presence on restore as a reason to load the playlist with a max age
	 * of zero.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Mirrors the text last given to setTrackTitle; survives recreation and decides whether a stop
	 * or a new now-playing text blanks the title.
	 */
	private String statusText;
	/**
	 * The running info fetch, if any; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when a result is shown.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * True while info dialog 2 is open; both its OK button and its cancel path set it back to
	 * false so a recreation does not reopen it.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist can be expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that refresh progress was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the menu is built.
	 */
	private boolean progressStarted;
	private boolean playlistExpandable;
	/**
	 * When true and no auto-play index is set, the first service connection or playlist view
	 * refresh starts track 0.
	 */
	private boolean refreshPending;
	// Index of list item to auto-play on opening, or negative value.
	private int autoPlayIndex = -1;
	/**
	 * The playlist shown in the list. When the service already holds the same playlist, this field
	 * is switched to the service's instance so both share one current index.
	 */
	private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Result of bindService for the cache service; prevents rebinding in onStart and tells onStop
	 * whether to unbind.
	 */
	private boolean cacheBound;
	/**
	 * Null until the menu is built with a refresh entry, and null again when the entry is removed;
	 * refresh progress is shown through it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types and applies the
	 * chosen row only when the first result is a grant. Example: a grant for code 2 with
	 * pendingPermissionTarget 5 makes item 5 the notification sound. Other codes go to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Cleared after every result, granted or not, including codes handed to the base class, so
		// a later return from the settings screen cannot replay an old request.
		pendingRequestCode = -1;
		pendingPermissionTarget = -1;
	}

	/**
	 * Builds the controls, restores saved dialog and title state, reads the auto-play index, then
	 * either starts an asynchronous playlist load or builds the playlist at once, and finally sets
	 * the volume stream, the content ad and the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio377525_activity_title);
        // Inflates the controls layout into the stub's place; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
		// Buttons are looked up only when not already cached; updatePlayPauseButtons uses the same
		// lazy lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Not null-checked: the content layout must contain R.id.recycler, and later code calls
		// recyclerView.getAdapter() directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
		// full layout pass on item changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 marks that the app icon id has not been looked up yet.
        if (appIconId == -1)
                appIconId = AppInfo.getAppIconId(this);

		// Retrieve saved values.
		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState, spelling included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				haveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back into the title view, which also refills statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Apply values from Intent.
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent carries no "AutoPlayTrack" extra, which leaves
			// auto-play off.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		refreshPending = false;
		// When the playlist manager is idle, an expandable playlist is loaded from its saved JSON
		// file and the result arrives later as a broadcast; otherwise the playlist is built
		// synchronously from resources and shown at once.
		if (!Audio377525_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio377525_track_types, R.array.Audio377525_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a normal start passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms; a restore
				// with the info dialog showing or a fetch pending passes 0.
				long maxAgeMilliSecs = (showingTrackInfo || haveTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMilliSecs);
			} else {
				// Builds the fixed playlist from the files, titles, descriptions and types arrays,
				// with the shuffle and repeat modes read from preferences so the list starts in
				// the saved modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio377525/playlist_844571_681005_377525";
				expander = expander.fromResources(this, R.array.Audio377525_track_files, R.array.Audio377525_track_titles, R.array.Audio377525_track_descriptions, R.array.Audio377525_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClass = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// With the manager busy, its result comes later through PlaylistManagerReceiver. The
			// expandable flag is recomputed only on a fresh start, because a restore already
			// brought it back from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio377525_track_types, R.array.Audio377525_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows refresh progress while an expansion runs; if the menu does not exist yet,
			// updateRefreshItem only records the request in progressStarted.
			if (Audio377525_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
        	displayRotation = d.getRotation();
        }

		// -1 asks applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info held in the trackInfo fields; dialog 3 is an indeterminate
	 * progress dialog shown while that info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Kept in trackInfoView so updateTrackInfoText can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and drops the pending item.
				// removeDialog makes the next showDialog(3) create a new dialog, so
				// onPrepareDialog runs again and starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Binds the audio service with a START intent and player type 0, starts and binds the cache
	 * service, and registers the four local receivers, then brings the controls in line with the
	 * service. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// bind to Service
		if (!serviceBound && !bindRequested) {
			// Set before bindService so a second onStart during a pending connection does not bind
			// again.
			bindRequested = true;
			Intent startIntent = new Intent("com.example.janetjacksonmadefornow.audio.action.START", null, this,
                    AudioService.class);
			startIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.example.janetjacksonmadefornow.AudioCache.action.START", null, this, AudioCacheService.class);
			// Started as well as bound, so that it outlives this screen while downloads run.
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// All receivers go through LocalBroadcastManager, so they receive only broadcasts sent
		// inside this app's process.
		if (cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.example.janetjacksonmadefornow.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter = new IntentFilter("com.example.janetjacksonmadefornow.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.example.janetjacksonmadefornow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.example.janetjacksonmadefornow.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.example.janetjacksonmadefornow.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.example.janetjacksonmadefornow.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter setRingtoneFilter = new IntentFilter("com.example.janetjacksonmadefornow.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.example.janetjacksonmadefornow.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver= new Audio377525.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio377525.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// audioService may still be null here because binding is asynchronous; in that case the
		// controls are disabled and the title shows the no-track text until onServiceConnected
		// calls this again.
		updateServiceState();
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml. Example: with lastBadHtml null, any
	 * non-null URI gives true; a null URI always gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Saves the list scroll position and playback state to preferences each time the screen leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * When returning from the stopped state with an expandable playlist, asks the manager for its
	 * status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day max age, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdManager.reset();

			PlaylistStatus status = Audio377525_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * retainingInstance is set here during a configuration change and cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every value that onCreate reads back, under the same keys. The scroll offset is read
	 * from the live info dialog only while that dialog is showing; otherwise the last stored
	 * offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync task that reads this activity's fields, unbinds both services, unregisters all
	 * receivers and collapses refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio377525_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when only bindRequested is set, since bindService registered the connection
		// before onServiceConnected was called.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        
        if (playlistManagerReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
        }
		
		// Cached views are dropped so the next setTrackTitle or updateServiceState looks them up
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * Cancels the info fetch so its callback does not reach a destroyed screen, and drops the
	 * service reference before the base class finishes.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

    /**
     * Pins the share item to the toolbar when enabled, keeps the refresh item only when
     * needRefreshAction is set, and starts the refresh progress that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat sub-menu entries that match the modes stored in preferences;
	 * any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int id;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Returns true for handled items and passes the rest to the base class; the shuffle items
     * apply their mode and still go on to the base class, and the repeat items go there when no
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {

		case R.id.refresh:
			// The scroll position is saved before the expansion replaces the playlist, so
			// refreshPlaylistView can scroll back to it.
			savePlaylistState();
			expandPlaylist();
			break;

		case R.id.share:
			// Prefers what the service is playing: its now-playing text, unless it is the no-track
			// text, plus the URI for web items; otherwise the playlist's current item through
			// describeTrack. Example: title T on web URI U gives the listening-to text for T, a
			// space, then U.
			String track = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					track = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isWebUrl()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += audioItem.uri;
				}
			}
			else if (playlist != null) {
				// -1 means the playlist has no current item, so nothing is described.
				if (playlist.getCurrentIndex() != -1) {
					track = describeTrack(playlist.getCurrentItem());
				}
			}
			// With nothing to describe, the share text names the app instead.
			String shareText = (track.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appIconId)) : track;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
            if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            break;

		case R.id.goto_current_track:
			// isPlayingThisPlaylist already checks that audioService is non-null, so the calls
			// after it are reached only with a bound service.
			if (isPlayingThisPlaylist() && !audioService.isStopped()) {
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;

		default:
			handled = false;
			break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio377525_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * -1 means derive the active color from the toolbar_theme attribute; any other value is used
	 * as is. Because -1 equals 0xFFFFFFFF, an opaque white argument also takes the theme path.
	 * Transport buttons and time and title texts get the active color; the shuffle and repeat
	 * indicators get the inactive one.
	 */
	protected void applyThemeColors(int menuIconColor) {
		if (menuIconColor == -1) {
            int textAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (textAttr != 0) {

				Context textTheme = ThemeUtils.wrap(this, textAttr);
				this.activeColor = ThemeUtils.getActiveColor(textTheme);
			}
        } else {
			this.activeColor = menuIconColor;
        }

        // The inactive color starts equal to the active one, so without a toolbar theme the
        // indicators look the same as the other controls.
        this.inactiveColor = activeColor;
        int dimAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (dimAttr != 0) {
			Context dimTheme = ThemeUtils.wrap(this, dimAttr);
			this.inactiveColor = ThemeUtils.getInactiveColor(dimTheme, activeColor);
        }

		ImageView iv = (ImageView)findViewById(R.id.play);

		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.pause);

		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);

		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);

		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		iv = (ImageView)findViewById(R.id.prev);

		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.next);

		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_shuffle);

		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

        iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

		tv = (TextView) findViewById(R.id.time_total);

		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the accent color goes to
	 * applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true;
	 * from M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * True when the device reports a phone radio, or when no telephony manager is returned; used
	 * to hide and block the ringtone entry on devices with no phone.
	 */
	private boolean canSetRingtone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request 50 is the return from the write-settings screen. Its result code is not used; the
     * permission is checked again, and if granted with a request pending the flow moves on to the
     * storage permission, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
		if (request == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionTarget != -1) {
					checkStoragePermissionThenSet(pendingRequestCode, pendingPermissionTarget);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionTarget = -1;
			}
		}
		super.onActivityResult(request, result, data);
	}

	/**
	 * Reuses one Toast so quick mode changes replace its text instead of queueing new toasts; null
	 * or empty messages show nothing.
	 */
	private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
	            toast.setText(msg);
	            toast.show();
            }
        }
    }

	/**
	 * Play hands the playlist to the service and sends a play intent; prev and next go to the
	 * service when it is playing this playlist and otherwise move the local selection and redraw
	 * the list; the indicators cycle the modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Example: with no playlist the index sent is 0; with a playlist its current
					// index is sent as is.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.example.janetjacksonmadefornow.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYER_TYPE", 0);
					startService(startIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
				}
			} else if (id == R.id.stop) {
	            if (audioService != null) {
	            	startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
	            }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
		}
	}

	/**
	 * Negative positions, such as a row that is no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int listIndex) {
		if (listIndex < 0) {
			return;
		}
		playTrack(listIndex);
	}

	/**
	 * Each entry's item id carries the list index and its group id the action: 6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same pair, so the
	 * numbers must stay in step. Nothing is added for an index outside the playlist.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem audioItem = playlist.getItem(listIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && canSetRingtone()) {
				menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
            if (this.notificationMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (this.shareMenuEnabled) {
				menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}
        }
	}

	/**
	 * Reads the list index from the item id and dispatches on the group id. An id of -1 and
	 * unknown groups go to the base class; every known group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        if (listIndex != -1) {
	        int group = item.getGroupId();
	        switch (group) {
	        	case 6: {
	        		// track info
	        		if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(listIndex);
	        			if (audioItem != null) {
	                    	pendingTrackInfoItem = audioItem;
	                    	showDialog(3);
	        			}
	        		}
                	break;
	            }
	        	// The request code passed on equals the group, 1 to 3, which is how
	        	// onRequestPermissionsResult and checkStoragePermissionThenSet pick the ringtone
	        	// type.
	        	case 1: {
	                if (this.ringtoneMenuEnabled) {
	                	if (canWriteSettings()) {
		                	checkStoragePermissionThenSet(1, listIndex);
	                	} else {
	                		requestWriteSettingsPermission(1, listIndex);
	                	}
	                }
	                break;
	            }
	            case 2: {
	                if (this.notificationMenuEnabled) {
		                if (canWriteSettings()) {
		                	checkStoragePermissionThenSet(2, listIndex);
		                } else {
		                	requestWriteSettingsPermission(2, listIndex);
		                }
                	}
	                break;
	            }
	            case 3: {
	                if (this.alarmMenuEnabled) {
		                if (canWriteSettings()) {
		                	checkStoragePermissionThenSet(3, listIndex);
		                } else {
		                	requestWriteSettingsPermission(3, listIndex);
		                }
                	}
	                break;
	            }
	            case 4: {
	            	Intent shareIntent = null;
	            	if (this.shareMenuEnabled) {
	            		if (playlist != null) {
	            			AudioItem audioItem = playlist.getItem(listIndex);
	            			if (audioItem != null) {
                                String message = describeTrack(audioItem);
	                            String finalText = (message.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appIconId)) : message;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, finalText);
	            			} else {
	            				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            			}
	            		} else {
	            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            		}
	                	if (shareIntent != null) {
	                		startActivity(shareIntent);
	                	}
	                }
	                break;
	            }
	            // Groups 14 and 15 both start the chosen row.
	            case 14:
	            case 15: {
                    playTrack(listIndex);
                    break;
                }
                // Pauses only when the row is the current track of the same playlist the service
                // holds; auto-resume is turned off so the pause sticks.
                case 16: {
                	if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrent(listIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
	    			}
                	break;
	            }
                case 17: {
                	if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrent(listIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
	    			}
                	break;
	            }
                // For the current track, seeks the service to the start and clears stored
                // progress; for other rows only the stored progress is cleared, which needs the
                // cache service. The list is redrawn only if one of these happened.
                case 18: {
					boolean changed = false;
                	if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrent(listIndex)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(listIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(listIndex), 0);
							changed = true;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
	    			}
                	break;
                }
				// Builds a PLAY intent for AudioService with the row index, playlist id, manager
				// prefix, title and a pending intent that reloads the playlist JSON, wraps it in a
				// PendingIntent and gives it to the cache service to fire when the download
				// completes. Live streams and non-cacheable items are skipped.
				case 11: {
					// download, then play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator,
							// because PendingIntents with equal intents and the same request code
							// are reused by the system instead of being created anew.
							int requestId = IdGenerator.next();
							String title = audioItem.title;
							Intent playIntent = new Intent("com.example.janetjacksonmadefornow.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.example.janetjacksonmadefornow.extra.TRACK_INDEX", listIndex);
							playIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYLIST_MANAGER_PREFIX", Audio377525_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.example.janetjacksonmadefornow.extra.TITLE", title);
							}
							Intent loadPlaylistIntent = Audio377525_PlaylistManager.createLoadIntent(this, "Audio377525_playlist.json");
							playIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (playPendingIntent != null) {
								if (cacheService != null) {
									cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent intent = new Intent("com.example.janetjacksonmadefornow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY", true);
									intent.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
                // Downloads without playing; the same cacheable, non-live-stream check applies,
                // with a DOWNLOAD intent as fallback when the cache service is not bound.
                case 12: {
                	if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.example.janetjacksonmadefornow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           	 	intent.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", audioItem.uri);
                           	 	intent.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY", false);
                           	 	startService(intent);
							}
						}
					}
					break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                	if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
                }
                // Deletes the cached copy, directly when the cache service is bound and otherwise
                // through a DELETE intent.
                case 19: {
                	if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.example.janetjacksonmadefornow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                           	 	intent.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", audioItem.uri);
                           	 	startService(intent);
							}
						}
					}
					break;
                }
	            default: {
	            	return super.onContextItemSelected(item);
	            }
	        }
	        return true;
        }
        return super.onContextItemSelected(item);
    }

	/**
	 * For dialog 2 refills the texts. For dialog 3 starts the fetch that fits the pending item:
	 * stream metadata for live streams, an asset probe for bundled files, TrackInfoTask for other
	 * URIs. The listener objects later report through showTrackInfo or resetTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			updateTrackInfoText();

		} else if (id == 3) {
			final AudioItem audioItem = pendingTrackInfoItem;
	    	if (audioItem != null) {
	    		// Stream info is fetched only when isNewBadHtml accepts the URI. Otherwise the
	    		// dialog opens at once with an empty result, showing just the title and
	    		// description.
	    		if (audioItem.type.isLiveStream()) {
	    			if (isNewBadHtml(audioItem.uri)) {
	    				pendingTrackInfoItem = audioItem;
	    				MetadataLoadTask streamTask = new MetadataLoadTask(new Audio377525MetadataListener(this, audioItem));
	    				trackInfoTask = streamTask;
	    				streamTask.execute(audioItem.uri);
	    				return;
	    			}
	    			// Posted rather than run here, so the progress dialog is removed and the info
	    			// dialog shown after this prepare call has returned.
	    			handler.post(new Audio377525ShowInfoRunnable(this, audioItem));
	    			return;
	    		}
    			pendingTrackInfoItem = audioItem;
                TrackInfoListener listener = new Audio377525TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
					AssetInfoTask probe = new AssetInfoTask(listener);
					trackInfoTask = probe;
					try {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String fullName = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing asset and also for one stored
                        // compressed. The catch then replaces the progress dialog with a toast.
                        AssetFileDescriptor afd = getAssets().openFd(fullName);
                        probe.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio377525ErrorRunnable(this));
						}
					}
					return;
				}
				TrackInfoTask task = new TrackInfoTask(listener);
				trackInfoTask = task;
				task.execute(audioItem.uri);
				return;
	    	}
    		// No pending item, for example after the fetch was cancelled, so the progress dialog
    		// is removed on the next loop instead of staying up.
    		if (handler != null) {
				handler.post(new Runnable() {
					@Override public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Runs only while the info dialog is showing and its view exists. Artist, album, year,
	 * trackInfoShoutcast and description each show their heading, line and text only for a
	 * non-empty string and hide all three otherwise; a missing title shows the no-title text.
	 */
	void updateTrackInfoText() {
            if (!showingTrackInfo || trackInfoView == null) {
            	return;
            }
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(text);
			}
			View headingLayout = trackInfoView.findViewById(R.id.artist_heading);
			View lineImage = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingLayout != null) {
					headingLayout.setVisibility(View.VISIBLE);
				}
				if (lineImage != null) {
					lineImage.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingLayout != null) {
					headingLayout.setVisibility(View.GONE);
				}
				if (lineImage != null) {
					lineImage.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			headingLayout = trackInfoView.findViewById(R.id.album_heading);
			lineImage = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingLayout != null) {
					headingLayout.setVisibility(View.VISIBLE);
				}
				if (lineImage != null) {
					lineImage.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}  else {
				if (headingLayout != null) {
					headingLayout.setVisibility(View.GONE);
				}
				if (lineImage != null) {
					lineImage.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			headingLayout = trackInfoView.findViewById(R.id.year_heading);
			lineImage = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingLayout != null) {
					headingLayout.setVisibility(View.VISIBLE);
				}
				if (lineImage != null) {
					lineImage.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingLayout != null) {
					headingLayout.setVisibility(View.GONE);
				}
				if (lineImage != null) {
					lineImage.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			headingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineImage = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingLayout != null) {
					headingLayout.setVisibility(View.VISIBLE);
				}
				if (lineImage != null) {
					lineImage.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingLayout != null) {
					headingLayout.setVisibility(View.GONE);
				}
				if (lineImage != null) {
					lineImage.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			headingLayout = trackInfoView.findViewById(R.id.description_heading);
			lineImage = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingLayout != null) {
					headingLayout.setVisibility(View.VISIBLE);
				}
				if (lineImage != null) {
					lineImage.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied only when a description is shown, and is
					// posted so it runs after the new text has been laid out.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable(){
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingLayout != null) {
					headingLayout.setVisibility(View.GONE);
				}
				if (lineImage != null) {
					lineImage.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
	 * fields and opens dialog 2. Example: item title "Radio" with stream title "Song" gives
	 * "Radio", two line separators, then "Song"; a status of 0 gives the offline text.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
	        	@Override public void run() {
	        		removeDialog(3);
	        		// An empty result is detected by identity with StreamMetadata.empty(). A
	        		// different empty instance would take the first branch.
	        		if (info != null && info != StreamMetadata.empty()) {
	        			String newline = System.getProperty("line.separator");
						trackInfoTitle = (info.getStreamTitle().length() > 0) ? audioItem.title + newline + newline + info.getStreamTitle() : audioItem.title;
                        // The stream statistics are five lines joined by the system line
                        // separator: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
	            	} else {
	            		trackInfoTitle = audioItem.title;
	            		trackInfoShoutcast = "";
	            	}
					// Results from either path carry no artist, album or year here; the
					// description always comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
	            	trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
	        	}
	        });
		}
	}

	/**
	 * Clears the fetch state without showing anything, leaving the progress dialog to its own
	 * cancel path.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Resets the stored scroll offset so the next info dialog opens at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Stores the pending request first, since every branch below reads or clears it. A missing
	 * storage grant leads either to a rationale dialog or straight to the system prompt, whose
	 * answer arrives in onRequestPermissionsResult; an existing grant applies the ringtone type at
	 * once and clears the pending state.
	 */
	private void checkStoragePermissionThenSet(final int requestCode, int listPosition) {
		pendingRequestCode = requestCode;
		pendingPermissionTarget = listPosition;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored request code, which carries the same 1 to 3
								// value into onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio377525.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
					        	pendingRequestCode = -1;
					        	pendingPermissionTarget = -1;
								break;
							}
							default: {
					        	pendingRequestCode = -1;
					        	pendingPermissionTarget = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
			        	pendingRequestCode = -1;
			        	pendingPermissionTarget = -1;
					}
				});
			} else {
		        // Request the permission. The result will be received in onRequestPermissionsResult().
		        ActivityCompat.requestPermissions(Audio377525.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1: {
					setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
        	pendingRequestCode = -1;
        	pendingPermissionTarget = -1;
		}
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream; each failure shows its own toast. The item, the playlist folder and the ringtone
	 * type go to SetRingtoneService, which reports back through local broadcasts.
	 */
	private void setRingtoneFromItem(final int listIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type is refused on a device without a phone radio;
						// notification and alarm sounds still go ahead.
						if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.janetjacksonmadefornow.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.example.janetjacksonmadefornow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.janetjacksonmadefornow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Returns a "Ringtone", "Notification", or "Alarm" string.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Every caller in this class passes one of the three RingtoneManager constants; any other
		// value throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
	        case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
	        case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
	        default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}



	// Playback.

	private void playTrack(int index) {
		// The index is set before the item lookup, so the playlist handed to the service is
		// already positioned; the item comes from the adapter, and a missing adapter or item ends
		// the call after the index has changed.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		} else {
			audioItem = null;
		}

		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			startIntent.putExtra("com.example.janetjacksonmadefornow.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Dropped so setTrackTitle looks the view up again when the new title arrives.
			trackTitleView = null;
			// When the connection has dropped, rebinding brings a new onServiceConnected, which
			// refreshes the controls; when bound, they are refreshed here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateServiceState();
			}
		}

	}

	// Handle service states.


	private ServiceConnection audioConnection = new ServiceConnection() {

		// Takes the service from the binder, refreshes the controls, then reconciles playlists: an
		// empty service list gets this playlist, and an equal one replaces this screen's copy so
		// both share a single instance. An auto-play index then wins over refreshPending's track
		// 0.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateServiceState();
			if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                	startBlinking();
                }
            }
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
                    audioService.setAutoResume(false);
				} else {
					boolean canRefresh = playlist.isSamePlaylist(currentPlaylist);
					if (canRefresh) {
						// From here local changes such as next() or setCurrentIndex act on the
						// object the service plays from.
						playlist = currentPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				if (autoPlayIndex >= 0) {
		    		playTrack(autoPlayIndex);
		    		autoPlayIndex = -1;
					refreshPending = false;
				} else {
					if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}
			}
			updateModeIcons();
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service switches to the shared cache file, merges this screen's own
	 * file into it, and a CacheSyncTask then reconciles those records with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio377525_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio377525.this;
			cacheSyncTask.execute();
		}

		// Clears the bound flag so the next onStart binds again.
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheControl = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; startBlinking runs it
	 * while playback is paused.
	 */
	private BlinkAnimator blinker =
			new BlinkAnimator(new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
						currentTimeView.setVisibility(visibility);
						blinkVisible = !blinkVisible;
					}
				}
			});

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so a pause or stop ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	// Handle broadcasts from service.


	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is playing this screen's playlist. State
		 * changes update the buttons, blinking and title and then redraw the list; position
		 * changes move the seek bar; new now-playing text and error messages replace the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.example.janetjacksonmadefornow.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.STATE");
				// The STATE extra must hold the name of a PlaybackState constant, since valueOf
				// rejects any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					case Playing: {
						updateServiceState();
						updatePlayPauseButtons(true);
                        stopBlinking();
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.janetjacksonmadefornow.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.example.janetjacksonmadefornow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.example.janetjacksonmadefornow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text; while stopped with a real status showing,
				// any new text is blanked so a stopped player keeps an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.example.janetjacksonmadefornow.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.example.janetjacksonmadefornow.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service
	 * holds this screen's playlist.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		final int playVisibility = (showPause) ? View.GONE : View.VISIBLE;
		if (playButton != null) {
			playButton.setVisibility(playVisibility);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		final int pauseVisibility = (showPause) ? View.VISIBLE : View.GONE;
		if (pauseButton != null) {
			pauseButton.setVisibility(pauseVisibility);
		}
	}

	/**
	 * Looks the view up lazily, since onStop drops cached views and the controls come from an
	 * inflated stub.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the stop and
	 * now-playing checks see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Resets the seek bar and the current-time text to zero, looking the bar up first if onStop
	 * cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Acts only when the current-time view is known, and forces it visible so a stop cannot leave
	 * it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Sync audio cache during app start.

	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be set before execute; the background pass reads the playlist, cache service and
		 * audio service through it. For each item it checks pinned and downloaded records against
		 * files on disk, resumes queued downloads when allowed, clears stale PLAYING and STREAMING
		 * states and marks the current track. The result says whether any record changed.
		 */
		Audio377525 activity;


		protected final Boolean doInBackground(Object... params) {
			if (activity.playlist == null || activity.cacheService == null) {
				return false;
			}
			boolean changed = false;
			// With durable caching off, cacheFileExists is false for every item, so pinned items
			// are unpinned and downloaded ones set to NONE.
			boolean durableCacheEnabled = CacheSettings.isCachingEnabled();
			boolean resumeDownload = CacheSettings.isResumeDownloadEnabled();
			if (activity.audioService != null) {
				boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// AudioItem.none() stands for nothing playing when the service is on another
				// playlist, so no item counts as current.
				AudioItem currentPlaying = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.none();
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String audioItemId = item.uri;
						boolean isCurrentItem = item.matchesTrack(currentPlaying);
						boolean cached = activity.cacheService.isAvailable(audioItemId);
						if (cached) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemId);
							if (cacheItem.cached) {
								// Check if pinned file still exists.
								boolean cacheFileExists = (durableCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()));
								if (!cacheFileExists) {
									activity.cacheService.setComplete(audioItemId, false);
									changed = true;
								}
							} else {
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Check if cached file still exists.
									boolean cacheFileExists = (durableCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()));
									if (cacheFileExists) {
										activity.cacheService.setComplete(audioItemId, true);
									} else {
										activity.cacheService.setStatus(audioItemId, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheStatus cacheStatus = cacheItem.status;
							if (resumeDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
								// resume cached download if queued
								if (item.isCacheable()) {
									if (!item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
							} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
									&& (!isPlayingThisPlaylist || !isCurrentItem)) {
								activity.cacheService.setStatus(audioItemId, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, unchanged otherwise.
						if (isPlayingThisPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								boolean isStreaming = activity.audioService.isStreaming();
								if (isStreaming) {
									activity.cacheService.setStatus(audioItemId, CacheItem.CacheStatus.STREAMING);
								} else {
									activity.cacheService.setStatus(audioItemId, CacheItem.CacheStatus.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(audioItemId, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String audioItemId = item.uri;
						boolean cached = activity.cacheService.isAvailable(audioItemId);
						if (cached) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemId);
							if (cacheItem.cached) {
								// Check if pinned file still exists.
								boolean cacheFileExists = (durableCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()));
								if (!cacheFileExists) {
									activity.cacheService.setComplete(audioItemId, false);
								} else {
									continue;
								}
							} else {
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Check if cached file still exists.
									boolean cacheFileExists = (durableCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()));
									if (cacheFileExists) {
										activity.cacheService.setComplete(audioItemId, true);
									} else {
										activity.cacheService.setStatus(audioItemId, CacheItem.CacheStatus.NONE);
									}
								} else {
									continue;
								}
							}
							changed = true;
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		/**
		 * Redraws the list only when the task was not cancelled and a record changed.
		 */
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		protected final void onCancelled() {
		}
	}

	/**
	 * The new task replaces the field, so onStop cancels the latest one.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache file has been loaded: its records are synced as at start.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio377525.this;
			cacheSyncTask.execute();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.janetjacksonmadefornow.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.janetjacksonmadefornow.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with the stored
	 * modes, merge it into the service and refresh the list and icons; loading also saves it.
	 * PLAYLIST_NOT_LOADED starts an expansion from resources, and an expansion error collapses
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it asks whether the service held
				// nothing or the old playlist.
				boolean matches = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio377525_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Only a loaded playlist is saved here; the expand intent already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (matches) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateServiceState();
                    if (audioService != null && isPlayingThisPlaylist()) {
		                if (audioService.getState() == AudioService.PlaybackState.Paused) {
		                	startBlinking();
		                }
		            }
				}
			} else if ("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matches = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio377525_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, since valueOf rejects
					// any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the pending request, then on OK opens the system screen that lets the user allow this
     * app to write settings; its return arrives in onActivityResult as request 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int listPosition) {
    	pendingRequestCode = requestCode;
    	pendingPermissionTarget = listPosition;
        String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.rensalia.janetjacksonmadefornow"));
						startActivityForResult(writeSettingsIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
			        	pendingRequestCode = -1;
			        	pendingPermissionTarget = -1;
						break;
					}
					default: {
			        	pendingRequestCode = -1;
			        	pendingPermissionTarget = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
	        	pendingRequestCode = -1;
	        	pendingPermissionTarget = -1;
			}
		});
    }

	/**
	 * Named preference file holding the repeat and shuffle modes, separate from the per-activity
	 * getPreferences file that holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.janetjacksonmadefornow.AudioActivity", android.content.Context.MODE_PRIVATE);
	}

	/**
	 * Stored under REPEAT_MODE with OFF as default; the stored text must be the name of a
	 * RepeatMode constant.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultValue = RepeatMode.OFF.name();
			String repeatModeString = prefs.getString("REPEAT_MODE", defaultValue);
			repeatMode = RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then commits it to
	 * preferences synchronously so the next getRepeatMode call reads it; the message, if not
	 * empty, is shown as a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stored under the key PLAYLIST_MODE with SEQUENTIAL as default; the stored text must be the
	 * name of a ShuffleMode constant.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultValue = ShuffleMode.SEQUENTIAL.name();
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", defaultValue);
			shuffleMode = ShuffleMode.valueOf(shuffleModeString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Turning shuffle on reshuffles the local playlist; the service's playlist is reshuffled only
	 * when its order differs from the local one or there is no local playlist, so a shared
	 * instance is not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL resets the drawable
	 * and tints it inactive.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Redraws both indicators from the modes stored in preferences.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Creates the adapter once and swaps the playlist into it afterwards, scrolls to the saved
	 * row, then handles auto-play: the index is played when the service is stopped or paused on
	 * another playlist, and cleared in every case. Example: a service paused on this same playlist
	 * keeps its paused track.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			int listItemResourceId = R.layout.audio_list_row_audio377525;
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, listItemResourceId);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean matches;
			if (autoPlayIndex >= 0) {
				matches = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
	    			playTrack(autoPlayIndex);
	    		}
	    		autoPlayIndex = -1;
			} else {
				// Without an auto-play index, track 0 starts only when refreshPending is set.
				if (!refreshPending) {
					return;
				}
				matches = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
	    			playTrack(0);
	    		}
			}
    		refreshPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (none visible) saved as 0, plus the playlist's
	 * playback state and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands an updated playlist to the service while keeping its playing position. When the
	 * service's list is not identical to this screen's playlist and is not the same playlist as
	 * the update, the service keeps its own list.
	 */
	private void mergePlaylist(Playlist updated) {
		if (audioService == null || updated == null) {
			return;
		}
		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.prepareMerge();
			boolean holdsThisPlaylist = oldPlaylist.isIdenticalTo(playlist);
			if (!holdsThisPlaylist) {
				boolean canRefresh = oldPlaylist.isSamePlaylist(updated);
				if (!canRefresh) {
					return;
				}
				// The service's current index is trusted only if the updated list's item at that index
				// is the one the service is playing. Otherwise the playing item is looked up in the updated
				// list, first as an item and then by URI, so a reordered or re-expanded list keeps
				// pointing at the same track.
				int updatedListPosition = oldPlaylist.getCurrentIndex();
				if (updatedListPosition == -1 || !AudioItem.areSame(updated.getItem(updatedListPosition), audioService.getCurrentItem())) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						updatedListPosition = updated.indexOf(audioItem);
						if (updatedListPosition == -1) {
							updatedListPosition = updated.indexOfUri(audioItem.uri);
						}
					} else {
						updatedListPosition = -1;
					}
				}
				if (updated.isValidIndex(updatedListPosition)) {
					updated.setCurrentIndex(updatedListPosition);
				}
			}
			// The updated list takes over the service's playback state, so the rows show the same
			// playing or paused state.
			updated.playbackState = audioService.getState();
		}
		audioService.setPlaylist(updated);
		audioService.retryCount = 0;
	}

	/**
	 * Asks the manager to load the saved JSON file, with the given maximum age in milliseconds;
	 * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.action.LOAD", null, this,
				Audio377525_PlaylistManager.class);
		intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", "Audio377525_playlist.json");
		intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
	}

	/**
	 * Sets an empty playlist carrying the path and stored modes as the manager's current playlist,
	 * then sends the four resource array ids so the manager fills it and saves it afterwards.
	 * PLAYLIST_EXPANDED or an ERROR broadcast ends the refresh progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio377525_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio377525/playlist_844571_681005_377525";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = this.getClass().getName();
        Audio377525_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377525_track_files);
		intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377525_track_titles);
		intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377525_track_descriptions);
		intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377525_track_types);
		intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", "Audio377525_playlist.json");
		intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Expands the refresh item's action view as a progress sign; without the item only
	 * progressStarted is set, for onCreateOptionsMenu to act on later.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		} else {
			progressStarted = true;
		}
	}

	/**
	 * Collapses the progress view if shown and clears any delayed request.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	/**
	 * Looks the seek bar up every time, since onStop drops it. Only when the service plays this
	 * playlist is the bar enabled with duration as maximum, the position and total time shown (-1
	 * shows "0:00"), the progress loop started and touch seeking wired; otherwise everything
	 * resets to the no-track state.
	 */
	private void updateServiceState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is showing or it still
					// shows the no-track text, so an error or status message is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime == -1) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					int totalTime = audioService.getDuration();
					if (totalTime == -1) {
						setTotalTime("0:00");
					} else {
						setTotalTime(TimeFormatter.format(totalTime));
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
	    				// Only user drags seek, and only while the service plays this playlist;
	    				// progress set by code leaves playback alone.
	    				if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
	    					setCurrentTime(TimeFormatter.format(progress));
	    				}
	    			}
	    			public void onStartTrackingTouch(SeekBar seekBar) {
	    			}
	    			public void onStopTrackingTouch(SeekBar seekBar) {
	    			}
	    		});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Needs a bound service and a playlist, and the service's playlist must be the same playlist
	 * by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Passes the playlist to the manager through its static current playlist, which must be set
	 * before the SAVE intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.action.SAVE", null, this,
				Audio377525_PlaylistManager.class);
		intent.putExtra("com.rensalia.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", "Audio377525_playlist.json");
		Audio377525_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)" with only the present parts, separated by commas, adds
     * the URI for web items, and falls back to the URI when there is no title. Example: title T,
     * no album, artist A, year Y gives "T (A, Y)".
     */
    String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += ", " + year;
							}
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				description = title;
				if (track.isWebUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += track.uri;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					description = track.uri;
				}
			}
		}
		// A description is wrapped in the "listening to" text; with none, the caller names the app.
		return (description.length() == 0) ? "" : getString(R.string.listening_to, description);
	}
}
