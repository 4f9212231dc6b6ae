/*
 * Shows one audio playlist and drives playback through a bound AudioService, sending it control
 * intents and following its local broadcasts to update the seek bar, times, title and buttons. The
 * list is built from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio377556_PlaylistManager, whose broadcasts hand it back to be merged into the service.
 * onStart binds the player and cache services and registers four local receivers, and onStop
 * releases them. Binding the cache service runs CacheSyncTask, which reconciles cache records with
 * files and playback. Row context menus fetch track info, manage downloads and set ringtones
 * behind permission prompts.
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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

public class Audio377556 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemMenuListener {

  /**
   * Passed as the order argument of each menu.add in onCreateItemContextMenu, so all entries of a
   * row's menu share one order value.
   */
  static final int MENU_SECTION = 0;
  /**
   * Context-menu group ids. Each entry is added with one of these as its group and the row index
   * as its item id, and onContextItemSelected switches on the group, so the values must stay
   * distinct from one another.
   */
  private static final int ID_MENU_SET_RINGTONE = 1;
  private static final int ID_MENU_SET_NOTIFICATION_SOUND = 2;
  private static final int ID_MENU_SET_ALARM_SOUND = 3;
  private static final int ID_MENU_SHARE_TRACK_INFO = 4;
  private static final int ID_MENU_TRACK_INFO = 6;
  private static final int ID_MENU_PLAY_TRACK_FROM_CACHE = 11;
  private static final int ID_MENU_DOWNLOAD_TRACK_TO_CACHE = 12;
  private static final int ID_MENU_CANCEL_TRACK_DOWNLOAD = 13;
  private static final int ID_MENU_PLAY_TRACK_CONTEXT = 14;
  private static final int ID_MENU_PLAY_TRACK_DEFAULT = 15;
  private static final int ID_MENU_PAUSE_TRACK = 16;
  private static final int ID_MENU_STOP_TRACK = 17;
  private static final int ID_MENU_TRACK_TO_START = 18;
  private static final int ID_MENU_DELETE_TRACK_FROM_CACHE = 19;

  /**
   * Ids for the managed dialogs built in onCreateDialog; they only meet other ids passed to
   * showDialog, so sharing numbers with the menu constants does not clash.
   */
  static final int DIALOG_ID_TRACK_INFO = 2;
  static final int DIALOG_ID_GET_TRACK_INFO = 3;
  /**
   * Request codes for runtime permission requests, also stored in pendingPermissionType;
   * onRequestPermissionsResult maps each one back to a RingtoneManager sound type.
   */
  private static final int PERMISSION_TO_SET_RINGTONE = 1;
  private static final int PERMISSION_TO_SET_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_TO_SET_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult resumes the pending
   * ringtone request only for this code.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * File name passed to every load, save and expand request sent to the playlist manager, so all
   * three work on the same stored list.
   */
  private static final String PLAYLIST_FILE = "Audio377556_playlist.json";
  /**
   * Cache file names handed to AudioCacheService when it connects: CACHE_FILE is switched to
   * first, then STATUS_FILE is merged in.
   */
  private static final String CACHE_FILE = "audio_cache.dat";
  private static final String STATUS_FILE = "Audio377556_cache.dat";

  /**
   * Root of the track-info dialog, set when that dialog is first built; updateTrackInfoText fills
   * it and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog, kept in saved state and reapplied after the description is
   * set; reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the track-info dialog. fillTrackInfo sets them and they go into the saved
   * state, so a dialog open during recreation comes back with the same content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is wanted; non-null while a fetch is requested or running. The progress
   * dialog's onPrepareDialog reads it to choose a loader, and it is kept in saved state under
   * "GettingTrackInfo".
   */
  AudioItem pendingTrack;
  /**
   * Loader started for pendingTrack; cancelled with interrupt when the progress dialog is
   * cancelled or the activity is destroyed.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * Uri compared by isNewBadHtml: a live stream whose uri equals it skips the metadata fetch and
   * has its info shown at once. Volatile, so a write on one thread is seen by reads on another.
   */
  volatile String lastBadHtml;
  /**
   * True when the track list comes from the playlist manager rather than straight from resources;
   * gates saving in onStop and reloading in onRestart, and is kept in saved state.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next refreshList or player connection starts track 0 and then clears it;
   * onCreate sets it false.
   */
  private boolean autoPlayPending;
  /**
   * Set true when the platform asks for a non-configuration instance and false again in onPause.
   */
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh entry of the options menu; its action view is expanded as a busy indicator while the
   * manager expands the list. Null before the menu is built or when the entry was removed.
   */
  private MenuItem refreshItem;
  /**
   * Last text put in the track title, kept even when the view is missing so it can be saved and
   * compared with the no_track placeholder.
   */
  private String statusText;
  /**
   * Set by showRefreshItem when the busy indicator is wanted before the refresh entry exists;
   * onCreateOptionsMenu then expands it. Kept in saved state.
   */
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps the refresh entry; set true for expandable lists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is up; cleared by its OK and cancel handlers, and it gates
   * updateTrackInfoText and the saved scroll offset.
   */
  boolean showingTrackInfo;
  /**
   * List shown by the adapter. It may be swapped for the service's own instance on connect or for
   * the manager's list after a load or expand.
   */
  private Playlist playlist;
  private AudioCacheController cacheConnectionTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate looks up the app icon id; used to fetch the app name for the fallback share
   * text.
   */
  int appIconId = -1;
  /**
   * Ringtone request in flight across permission prompts: the permission type and the row index.
   * -1 means none, and every outcome path resets both.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Icon and text tints for the control bar; applyToolbarTheme replaces both, deriving the
   * inactive tint from the active one and the toolbar theme.
   */
  private int activeIconColor = 0xDFFFFFFF;
  private int inactiveIconColor = 0xDFFFFFFF;
  private int toolbarColor;
  /**
   * serviceBound is true once the player service connects; serviceBinding is true from the bind
   * call on. onStart binds only when both are false, and onStop unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;
  private boolean blinkVisible = false;
  /**
   * Created with the activity, which the platform constructs on the main thread, so posted loader
   * results and dialog changes run there.
   */
  private final Handler uiHandler = new Handler();
  private CacheSyncTask cacheSyncTask;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioService audioService;
  /**
   * Result of bindService for the cache service, set true again on connect; onStart binds only
   * while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager broadcastManager;
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Row to play from the launch intent's "AutoPlayTrack" extra, -1 for none. refreshList or the
   * player connection plays it once and resets it.
   */
  private int autoPlayTrack = -1;

  @Override
  protected boolean isParentReachable() {
    // Reachability is decided by the shared static parentChecker, keyed by the string "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio377556_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Builds the text used for sharing. Example: title "Song", album "A", artist "B", year "1999"
   * gives "Song (A, B, 1999)". Title and year only gives "Song (1999)", and no extras gives
   * "Song". A stream adds a space and its uri. An empty title gives the uri alone, and a null item
   * gives an empty result. Any other result goes through listening_to.
   */
  private String describeTrack(AudioItem item) {
    String trackInfo = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        final boolean haveAlbum = album != null && album.length() > 0;
        final boolean haveArtist = artist != null && artist.length() > 0;
        final boolean haveYear = year != null && year.length() > 0;
        // The parenthesis opens only when at least one of album, artist or year is non-empty, so a
        // bare title never gets "()"; the three always keep the order album, artist, year.
        if (haveAlbum || haveArtist || haveYear) {
          trackInfo = trackTitle + " (";
          if (haveAlbum) {
            trackInfo = trackInfo + album;
            if (haveArtist) {
              trackInfo = trackInfo + ", " + artist;
            }

            if (haveYear) {
              trackInfo = trackInfo + ", " + year;
            }
          } else if (haveArtist) {
            trackInfo = trackInfo + artist;
            if (haveYear) {
              trackInfo = trackInfo + ", " + year;
            }
          } else {
            if (haveYear) {
              trackInfo = trackInfo + year;
            }
          }
          trackInfo = trackInfo + ")";
        } else {
          trackInfo = trackTitle;
        }

        if (item.isWebUrl()) {
          if (trackInfo.length() > 0) {
            trackInfo = trackInfo + " ";
          }
          trackInfo += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          trackInfo = item.uri;
        }
      }
    }

    if (trackInfo.length() > 0) {
      trackInfo = getString(R.string.listening_to, trackInfo);
    }
    return trackInfo;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every receiver registered in onStart goes through this manager, so it is fetched before
    // anything else in the activity needs it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio377556_activity_title);
    // The stub is swapped for the music_controls layout; setInflatedId(View.NO_ID) lets the
    // inflated root keep the id it has in that layout.
    ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlStub != null) {
      musicControlStub.setLayoutResource(R.layout.music_controls);
      musicControlStub.setInflatedId(View.NO_ID);
      View musicControls = musicControlStub.inflate();
      if (musicControls == null) {
        musicControlStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields because updatePlayPauseButtons toggles them often; the
    // other controls only need their click listener.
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

    ImageButton shuffleModeImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleModeImageButton != null) {
      shuffleModeImageButton.setOnClickListener(this);
    }

    ImageButton repeatModeImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatModeImageButton != null) {
      repeatModeImageButton.setOnClickListener(this);
    }

    // The layout must hold R.id.recycler: the view is used without a null check here and in later
    // adapter lookups. A fixed size tells the list that its own bounds do not change with the
    // data.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Becomes true when the saved state holds a track whose info was being fetched; together with
    // showingTrackInfo it lowers the load's maximum age from a day to 0.
    boolean haveTrackInfo = false;
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appIconId == -1) {
      appIconId = AppInfo.getAppIconId(this);
    }

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Keys read here must match those written in onSaveInstanceState, including "LastBad7Html"
      // exactly as spelled.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      haveTrackInfo = haveTrackInfo || pendingTrack != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restoring through setTrackTitle refills statusText as well as the title view.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // refreshInProgress is restored so onCreateOptionsMenu can expand the busy indicator once
      // the menu exists.
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startingIntent = this.getIntent();
    if (startingIntent != null) {
      // -1 when the extra is absent; refreshList or the player connection consumes it.
      autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
    }

    autoPlayPending = false;
    // With the manager idle the list source is decided now: expandable resources are loaded
    // through the manager, others become a playlist built and bound here. While it is loading or
    // expanding, its broadcast will deliver the list instead.
    if (!Audio377556_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio377556_track_types,
          R.array.Audio377556_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A track-info dialog that was open or loading passes 0 as the maximum age, otherwise a
        // day is passed; the manager decides what the age means.
        startPlaylistLoad(showingTrackInfo || haveTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
      } else {
        // Path, expansion mode and owner match those in expandPlaylist; shuffle and repeat come
        // from the stored preferences.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio377556/playlist_844571_681005_377556";
        Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio377556_track_files,
            R.array.Audio377556_track_titles, R.array.Audio377556_track_descriptions, R.array.Audio377556_track_types);
        withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        withTracks.shuffleMode = getShuffleMode();
        withTracks.repeatMode = getRepeatMode();
        withTracks.ownerClass = this.getClass().getName();
        playlist = withTracks.build();
        refreshList();
      }
    } else {
      // On a fresh start during a manager run, expandability is worked out here; after recreation
      // it came from the saved state.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio377556_track_types,
            R.array.Audio377556_track_files);
      }

      // Only an expansion in progress shows the busy indicator; a load does not.
      if (Audio377556_PlaylistManager.isExpanding(this)) {
        this.showRefreshItem();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adHost = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.showContentAd(this, adHost);
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();
    if (d != null) {
      rotation = d.getRotation();
    }

    // -1 asks applyToolbarTheme to read the active colour from the toolbar theme.
    applyToolbarTheme(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The content ad is shown again in the same host once the delayed load finishes.
    LinearLayout adHost = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.showContentAd(this, adHost);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list scroll and playback state are written before the screen can be killed.
    savePlaybackState();
    retainedInstance = false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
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
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending track is written only when set, so a restore reads null otherwise.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no value
    // is written and restore falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Sends a LOAD request for PLAYLIST_FILE with maxAgeMillis as the allowed age; the outcome
   * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, the
   * latter starting an expansion.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.action.LOAD", null, this,
        Audio377556_PlaylistManager.class);
    intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-backed lists are refreshed on return: an EXPANDED status re-runs the expansion,
    // a SAVED one reloads with a day's maximum age, and any other status leaves the list as is.
    if (this.playlistExpandable) {
      AdManager.reset();
      PlaylistStatus playlistStatus = Audio377556_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else {
        if (playlistStatus == PlaylistStatus.SAVED) {
          this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_ID_TRACK_INFO:
      {
        // Inflated once per managed dialog; trackInfoView keeps the new root, which
        // onPrepareDialog fills before each showing.
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        // Both OK and cancel clear showingTrackInfo, so a later save does not reopen the dialog
        // and updateTrackInfoText stops touching it.
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        break;
      }

    case DIALOG_ID_GET_TRACK_INFO:
      {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog stops the loader, drops the pending track and removes the
        // dialog so its next showing is built fresh. With no loader running nothing is done.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              final boolean mayInterruptIfRunning = true;
              trackInfoTask.cancel(mayInterruptIfRunning);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_ID_GET_TRACK_INFO);
            }
          }
        });
        dialog = pd;
        break;
      }

    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Builds the dialog texts. Example: item "Radio" with stream title "Song" gives "Radio", two
   * line separators, then "Song", and the extra block lists status, listeners, peak, maximum
   * listeners and bitrate on separate lines. Without metadata, or with the StreamMetadata.empty()
   * instance, only the item title is used and the block is empty.
   */
  private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcastInfo;
    if (metadata != null && metadata != StreamMetadata.empty()) {
      final String lineSep = System.getProperty("line.separator");
      this.trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + lineSep + lineSep + metadata.getStreamTitle() : item.title;
      final String online = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      final String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
      final String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
      final String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
      final String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
      shoutcastInfo = online + lineSep + listeners + peak + maxListeners + bitrate;
    } else {
      this.trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    // Artist, album and year are always blanked, so updateTrackInfoText hides those three sections
    // for info built here.
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the fetch fields at once so a new fetch can begin, then posts the dialog work to
   * uiHandler. The progress dialog is removed before the info dialog is shown so the two never
   * overlap.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    pendingTrack = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_ID_GET_TRACK_INFO);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_ID_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Clears the fetch state without touching any dialog, so the next request starts clean.
   */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrack = null;
  }

  /**
   * Resets the scroll so newly prepared info starts at the top.
   */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Fills the info dialog from the trackInfo fields. The title falls back to track_has_no_title
   * when null or empty. Each other section shows heading, divider and text only when its value is
   * non-empty and hides all three otherwise; views absent from the layout are skipped.
   */
  void updateTrackInfoText() {
    if (this.showingTrackInfo && this.trackInfoView != null) {
      TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

      if (textView != null) {
        String tagStr = trackInfoTitle;
        if (tagStr == null || tagStr.length() <= 0) {
          tagStr = getString(R.string.track_has_no_title);
        }

        textView.setText(tagStr);
      }

      View heading = this.trackInfoView.findViewById(R.id.artist_heading);
      View line = this.trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }

        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(this.trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }

        if (line != null) {
          line.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(R.id.album_heading);
      line = this.trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }

        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(this.trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }

        if (line != null) {
          line.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(R.id.year_heading);
      line = this.trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }

        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(this.trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }

        if (line != null) {
          line.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      line = this.trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }

        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(this.trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }

        if (line != null) {
          line.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(R.id.description_heading);
      line = this.trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }

        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(this.trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          // The saved scroll is applied in a post so it runs after the new text is laid out; it
          // runs only when there is a description to scroll.
          final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if (scroll != null) {
            scroll.post(new Runnable() {
              @Override
              public void run() {
                scroll.scrollTo(0, trackInfoScrollY);
              }});
          }
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }

        if (line != null) {
          line.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dlg) {
    super.onPrepareDialog(id, dlg);
    // The info dialog only needs its texts refreshed; the progress dialog instead starts a fetch
    // each time it is shown.
    if (id == DIALOG_ID_TRACK_INFO) {
      updateTrackInfoText();
    } else {
      if (id == DIALOG_ID_GET_TRACK_INFO) { // Progress dialog shown while the track info is fetched
        final AudioItem track = this.pendingTrack;
        if (track != null) {
          // Live streams get stream metadata unless their uri matches lastBadHtml, in which case
          // info is shown without metadata. Files use AssetInfoTask for bundled assets and
          // TrackInfoTask otherwise, both reporting to the same listener.
          if (track.type.isLiveStream()) {
            if (this.isNewBadHtml(track.uri)) {
              this.pendingTrack = track;
              MetadataLoadTask metadataTask = new MetadataLoadTask(new Audio377556MetadataListener(this, track));
              this.trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{track.uri});
            } else {
              uiHandler.post(new Audio377556ShowInfoRunnable(this, track));
            }
          } else {
            this.pendingTrack = track;
            TrackInfoListener callback = new Audio377556TrackInfoListener(this, track);
            if (track.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                this.trackInfoTask = assetTask;
                try {
                  String uri = track.uri;
                  // Asset paths sit under the playlist folder when it is set: folder "music" with
                  // uri "a.mp3" opens "music/a.mp3", while a null or empty folder opens "a.mp3".
                  final String folder = this.playlist.folder;
                  final boolean hasFolder = folder != null && !"".equals(folder);
                  final String assetPath = hasFolder ? (folder + "/" + uri) : uri;
                  AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                  assetTask.execute(new AssetFileDescriptor[]{afd});
                } catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingTrack = null;
                  if (uiHandler != null) uiHandler.post(new Audio377556ErrorRunnable(this));
                }
            } else {
                TrackInfoTask fileTask = new TrackInfoTask(callback);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{track.uri});
            }
          }
        } else {
          // With nothing to fetch, removal is posted rather than done here, since the dialog is
          // still being prepared.
          if (this.uiHandler != null) uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_ID_GET_TRACK_INFO);
            }
          });
        }

        return;
      }
    }
  }

  /**
   * The blink may have left the time hidden, so it is made visible after stopping. Without an
   * animator or time view nothing changes.
   */
  private void stopBlinking() {
    if (this.blinkAnimator != null && this.currentTimeView != null) {
      this.blinkAnimator.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The view is looked up once and kept; if the layout lacks it the call does nothing.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * statusText is updated before the view lookup so the text survives for saving even when the
   * title view is missing. onStop and playTrack null trackTitleView, forcing a fresh lookup.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * The list reaches the manager through its static current-playlist slot, so that slot is set
   * before the SAVE request starts; the PLAYLIST_SAVED broadcast that follows is ignored.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.action.SAVE", null, this,
        Audio377556_PlaylistManager.class);
    intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Audio377556_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Writes the first fully visible row (0 when none is) to the activity's own preferences, plus
   * the playback state name and current index when a playlist exists. commit writes synchronously
   * before onPause returns; refreshList reads listIndex back to restore the scroll.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", listIndex);
          if (playlist != null) {
            String playerState = playlist.playbackState.name();
            edit.putString("playerState", playerState);
            int currentTrack = playlist.getCurrentIndex();
            edit.putInt("currentTrack", currentTrack);
          }

          edit.commit();
        }
      }
    }
  }

  /**
   * The playlist's current index moves even when nothing is played. Playback starts only when the
   * adapter returns an item for the row and the service is bound: the service gets this playlist
   * with retries reset and auto-resume off, and a play intent carries the row index.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); AudioItem trackItem = null;
    if (adapter != null) {
      trackItem = adapter.getItem(trackIndex);
    }

    if (trackItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.example.janetjacksonmadefornow.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Nulling the cached title view makes refreshPlaybackUi replace the title with the service's
      // now-playing text.
      trackTitleView = null;
      // Without a connection the bind starts here and onServiceConnected refreshes the controls;
      // with one they refresh at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Moves the seek bar and current time, then reposts itself a second later while the service is
   * playing, so the loop ends when playback stops or the seek bar or service is gone. A position
   * of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            final long delay = DateUtils.SECOND_IN_MILLIS;
            seekBar.postDelayed(progressUpdater, delay);
          }
        }
      }
    }
  };

  private void refreshPlaybackUi() {
    // The seek bar is looked up afresh each call because onStop drops it; with no seek bar in the
    // layout nothing else here runs.
    seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The controls are live only when the bound service is playing this same playlist; otherwise
      // they are reset to an idle look.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The service's title replaces the shown one only when the view is not cached, no text
          // was set, or the no_track placeholder is shown, so an error message already in the
          // title is kept otherwise.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            this.setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String s;
          if (position != -1) {
            seekBar.setProgress(position);
            s = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            s = "0:00";
          }

          setCurrentTimeText(s);
          duration = audioService.getDuration();

          // A duration of -1 shows "0:00" as the total.
          s = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTimeText(s);
          if (audioService.isPlaying()) {
            final long delay = DateUtils.SECOND_IN_MILLIS;
            seekBar.postDelayed(progressUpdater, delay);
          }
        } else {
          seekBar.setProgress(0);
        }

        // The listener reacts only to user drags and checks again that this playlist is playing,
        // since that can change while the bar is shown; the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // The idle state also redraws all rows so they match a list that is not playing.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        this.setTrackTitle(getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView recycler = this.recyclerView;
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is read from preferences on each start, while the bind itself asks for type
    // 0.
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding is set before bindService so a second onStart before the connection arrives
    // does not bind twice.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.example.janetjacksonmadefornow.audio.action.START", null, Audio377556.this,
          AudioService.class);
      serviceIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      Intent cacheIntent = new Intent("com.example.janetjacksonmadefornow.AudioCache.action.START", null, this,
          AudioCacheService.class);
      // Started as well as bound, so that it outlives this screen while downloads run.
      startService(cacheIntent);
      cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters and nulls all
    // four, so each stop and start pair registers each one once.
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.janetjacksonmadefornow.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.janetjacksonmadefornow.broadcast.STATE_CHANGED");
      filter.addAction("com.example.janetjacksonmadefornow.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.janetjacksonmadefornow.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.janetjacksonmadefornow.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.janetjacksonmadefornow.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.janetjacksonmadefornow.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.janetjacksonmadefornow.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // audioService is not cleared in onStop, so after a restart this can use the previous
    // reference until the new connection replaces it; with no service yet it shows the idle state.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Manager-backed lists are saved on stop unless the manager is already saving or expanding.
    if (this.playlistExpandable && !Audio377556_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    // Cancelling stops the sync loop at its next isCancelled check and keeps its onPostExecute
    // from redrawing.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so the next start looks them up again; the busy indicator is
    // collapsed since the playlist receiver is gone.
    trackTitleView = null;
    seekBar = null;
    this.hideRefreshItem();
  }

  @Override
  protected void onDestroy() {
    // The running loader is cancelled and the pending track and service reference dropped as the
    // activity goes away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = false;
    switch (itemId) {
    // Refresh stores the scroll first, then re-expands the list from resources through the
    // manager.
    case (R.id.refresh): {
      this.savePlaybackState();
      expandPlaylist();
      handled = true;
      break;
    }

    // The shuffle entries leave handled false, so after the change the item also goes to the
    // superclass; the repeat entries count as handled only when a playlist exists.
    case (R.id.shuffle_mode_on):
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        applyShuffleMode(shuffleMode, null);
      }
      break;

    case (R.id.shuffle_mode_off):
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        applyShuffleMode(shuffleMode, null);
      }
      break;

    case (R.id.repeat_mode_off):
      {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          applyRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;

    case (R.id.repeat_mode_single):
      {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          applyRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;

    case (R.id.repeat_mode_all):
      {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          applyRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;

    case (R.id.stop):
      {
        if (audioService != null) {
          String stopAction = audioService.getStopAction();
          Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
      }
      break;

    case (R.id.goto_current_track):
      {
        // isPlayingCurrentPlaylist guarantees a non-null service before isStopped is called; the
        // list then scrolls to the service's current row.
        if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
          layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
      }
      break;

    case (R.id.share):
      {
        // With a service track, the share text is the now-playing text wrapped in listening_to,
        // unless empty or the no_track placeholder, followed for web streams by a space and the
        // uri. Otherwise describeTrack formats the local current item, and an empty result falls
        // back to listening_to with the app name.
        String shareMessage = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0
              && !nowPlayingText.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
            shareMessage = nowPlayingText;
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isWebUrl()) {
              if (shareMessage.length() > 0) {
                shareMessage = shareMessage + " ";
              }

              shareMessage = shareMessage + currentItem.uri;
            }
          }
        } else if (playlist != null) {
          // A current index of -1 leaves the message empty, so the app-name fallback applies.
          int currentTrackIndex = playlist.getCurrentIndex();
          if (currentTrackIndex != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            shareMessage = describeTrack(currentItem);
          }
        }

        if (shareMessage.length() == 0) {
          shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(shareIntent);
        handled = true;
      }
      break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    boolean handled = false;
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is shown the item is pinned to the action bar with the share icon; otherwise it
    // is removed from the menu.
    if (shareVisible) {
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

    // The refresh entry is kept only when needRefreshAction is set; if expansion began before the
    // menu existed, the busy indicator is expanded now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        this.showRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The superclass overload receives the inflater and the handled flag, and its result is
    // returned.
    handled = super.onCreateOptionsMenu(inflater, menu, handled);
    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Ticks the stored shuffle and repeat choices in their submenus each time the menu opens, so
    // they follow changes made from the control bar.
    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    if (shuffleMode != null) {
      SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
      if (shuffleSubMenu != null) {
        int menuID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = shuffleSubMenu.findItem(menuID);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = null;
    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if (repeatMode != null) {
      SubMenu repeatSubMenu = repeatMode.getSubMenu();
      if (repeatSubMenu != null) {
        int menuID = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatModeType = getRepeatMode();
        switch (repeatModeType) {
        case OFF:
          menuID = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          menuID = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          menuID = R.id.repeat_mode_all;
          break;

        }

        repeatItem = repeatSubMenu.findItem(menuID);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int menuItemIndex = item.getItemId();
    // Reused by the download, delete and share cases to carry the intent they build.
    Intent intent = null;
    Intent controlIntent;
    // The item id carries the row index and the group id carries the action, as added in
    // onCreateItemContextMenu. Row 0 is a valid id.
    if (menuItemIndex != -1) {
      // Cases that act return true. A case that leaves by break, such as a disabled option or a
      // track that is not playing, still returns true after the switch, so only unknown groups
      // reach the superclass.
      int groupId = item.getGroupId();
      switch (groupId) {
      case ID_MENU_TRACK_INFO:
        {
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(menuItemIndex);
            if (trackItem != null) {
              pendingTrack = trackItem;
              this.showDialog(Audio377556.DIALOG_ID_GET_TRACK_INFO);
            }
          }
        }
        return true;

      // Ringtone, notification and alarm follow one path: write-settings permission first, then
      // storage permission, then setRingtoneFor with the row index carried in the pending fields.
      case ID_MENU_SET_RINGTONE: {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSION_TO_SET_RINGTONE, menuItemIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_TO_SET_RINGTONE, menuItemIndex);
          }

          return true;
        }

        break;
      }

      case ID_MENU_SET_NOTIFICATION_SOUND: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSION_TO_SET_NOTIFICATION_SOUND, menuItemIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_TO_SET_NOTIFICATION_SOUND, menuItemIndex);
          }

          return true;
        }
        break;
      }

      case ID_MENU_SET_ALARM_SOUND: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSION_TO_SET_ALARM_SOUND, menuItemIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_TO_SET_ALARM_SOUND, menuItemIndex);
          }

          return true;
        }
        break;
      }

      case ID_MENU_PLAY_TRACK_CONTEXT:
      case ID_MENU_PLAY_TRACK_DEFAULT:
          playTrack(menuItemIndex);

        return true;

      // Pause, stop and rewind act on the service only when it plays this list and the row is its
      // current track; retries and auto-resume are reset before the intent is sent.
      case ID_MENU_PAUSE_TRACK:
        {
        if (audioService != null && playlist != null) {
          boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex);
          if (isPlayingThisPlaylist) {
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(controlIntent);
            return true;
          }
        }
        break;
      }
      case ID_MENU_STOP_TRACK:
        {
        if (audioService != null && playlist != null) {
          boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex);
          if (isPlayingThisPlaylist) {
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
              controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(controlIntent);
            return true;
          }
        }
        break;
      }

      case ID_MENU_TRACK_TO_START:
        {
        if (audioService != null && playlist != null) {
          boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex);
          boolean refresh = false;
          if (isPlayingThisPlaylist) {
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            // When the service plays this playlist it seeks to 0. With a bound cache service the
            // track's cached position is reset to 0. The list redraws only if one of these happened.
            if (audioCacheService != null) {
              String trackUri = playlist.getUri(menuItemIndex);
              audioCacheService.setProgress(trackUri, 0);
            }
            refresh = true;
          } else {
            if (audioCacheService != null) {
              String trackUri = playlist.getUri(menuItemIndex);
              audioCacheService.setProgress(trackUri, 0);
              refresh = true;
            }
          }

          // The rows redraw to show the reset position; with an adapter the case returns true,
          // otherwise it falls to break.
          if (refresh) {
            RecyclerView recycler = this.recyclerView;
            final RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }

          break;
      }
      case ID_MENU_DOWNLOAD_TRACK_TO_CACHE:
        {
          // Only cacheable non-stream tracks download. A bound cache service is called directly;
          // otherwise a DOWNLOAD intent with autoplay false starts the service through the
          // application context.
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(menuItemIndex);
            if (trackItem != null) {
              if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.downloadFile(trackItem.uri);
                } else {
                  intent = new Intent("com.example.janetjacksonmadefornow.AudioCache.action.DOWNLOAD", null,
                      this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", trackItem.uri);
                  intent.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY", false);
                  this.startService(intent);
                }

                return true;
              }
            }
          }
          break;
        }
      case ID_MENU_CANCEL_TRACK_DOWNLOAD:
        {
          // Cancelling needs the bound cache service; without it the case falls out to the final
          // return.
          if (this.playlist != null) {
            if (this.audioCacheService != null) {
              AudioItem trackItem = this.playlist.getItem(menuItemIndex);
              if (trackItem != null) {
                this.audioCacheService.cancelDownload(trackItem.uri);
                return true;
              }
            }
          }

          break;
        }
      case ID_MENU_PLAY_TRACK_FROM_CACHE:
        {
          // Playing from cache queues a download and hands the cache service a PendingIntent
          // wrapping an AudioService PLAY intent for this row, plus one that reloads the playlist.
          // Each PendingIntent gets its own IdGenerator request code so it is not matched to an
          // earlier one that differs only in extras.
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(menuItemIndex);
            if (trackItem != null) {
              if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                int requestCode = IdGenerator.next();
                Playlist p = this.playlist;
                String trackTitle = trackItem.title;
                Intent serviceIntent = new Intent("com.example.janetjacksonmadefornow.audio.action.PLAY", null, this,
                    AudioService.class);
                serviceIntent.putExtra("com.example.janetjacksonmadefornow.extra.TRACK_INDEX", menuItemIndex);
                serviceIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYER_TYPE", 0);
                if (p != null) {
                  serviceIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYLIST_ID", p.id);
                }
                serviceIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio377556_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                  serviceIntent.putExtra("com.example.janetjacksonmadefornow.extra.TITLE", trackTitle);
                }
                Intent loadIntent = Audio377556_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                serviceIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pending = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                if (pending != null) {
                  if (this.audioCacheService != null) {
                    this.audioCacheService.enqueueDownload(trackItem.uri, false, true, pending);
                  } else {
                    intent = new Intent("com.example.janetjacksonmadefornow.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY", true);
                    intent.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY_INTENT", pending);
                    this.startService(intent);
                  }
                } else {
                  // With no PendingIntent the user is told the audio service cannot start, yet the
                  // action still counts as handled.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }

                return true;
              }
            }
          }

          break;
        }

      case ID_MENU_DELETE_TRACK_FROM_CACHE:
        {
          // Deleting goes to the bound service when present, otherwise as a DELETE intent; either
          // way the row's uri is the key.
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(menuItemIndex);
            if (trackItem != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.deleteCachedFile(trackItem.uri);
                return true;
              } else {
                intent = new Intent("com.example.janetjacksonmadefornow.AudioCache.action.DELETE", null,
                    this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", trackItem.uri);
                this.startService(intent);
                return true;
              }
            }
          }

          break;
        }
       case ID_MENU_SHARE_TRACK_INFO:
        {
          // The send intent exists only when a share text was built; the error paths show a toast
          // and fall through.
          if (shareEnabled) {
            if (this.playlist != null) {
              AudioItem trackItem = this.playlist.getItem(menuItemIndex);
              if (trackItem != null) {
                String trackInfo = describeTrack(trackItem);
                if (trackInfo.length() == 0) {
                  trackInfo = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appIconId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        }

      default:
        return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Creates the adapter on the first call and later swaps only its playlist, then restores the
   * saved scroll. Pending auto-play starts only with the service bound, and only if it is stopped
   * or paused on another list, so a paused track of this list is kept. Example: extra 3 with the
   * service stopped plays row 3; paused on this list nothing plays, and the extra is dropped
   * either way.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                R.layout.audio_list_row_audio377556));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        if (layoutManager != null) {
          int listIndex = prefs.getInt("listIndex", 0);
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (this.playlist != null && this.audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
            playTrack(autoPlayTrack);
          }

          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * Seeds the manager's current-playlist slot with a playlist built from path, modes and owner but
   * no resource arrays, then sends the array ids and PLAYLIST_FILE in an EXPAND request with
   * SAVE_AFTER_EXPANDING set. The busy indicator stays until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    final Context context = this.getApplicationContext();
    Intent intent = new Intent("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.action.EXPAND", null,
        context, Audio377556_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio377556/playlist_844571_681005_377556";
    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = this.getClass().getName();
    Audio377556_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio377556_track_files);
    intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio377556_track_titles);
    intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio377556_track_descriptions);
    intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio377556_track_types);
    intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    final boolean saveAfterExpanding = true;
    intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Named preferences holding the shuffle and repeat choices, apart from the activity's own
   * preferences used for scroll and playback state.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.example.janetjacksonmadefornow.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, OFF when none is stored. The fallbacks to the playlist, the
   * service and then OFF apply only when preferences are unavailable. Enum.valueOf throws on a
   * stored name that is not a RepeatMode constant.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatModeType = null;
    if (prefs != null) {
      String repeatModeId = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatModeType = Playlist.RepeatMode.valueOf(repeatModeId);
    }

    if (repeatModeType == null) {
      if (playlist != null) {
        repeatModeType = playlist.repeatMode;
      } else if (audioService != null) {
        repeatModeType = audioService.getRepeatMode();
      } else {
        repeatModeType = Playlist.RepeatMode.OFF;
      }
    }

    return repeatModeType;
  }

  /**
   * Same lookup for the shuffle mode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the
   * key.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleModeType = null;
    if (prefs != null) {
      String shuffleModeId = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleModeType = Playlist.ShuffleMode.valueOf(shuffleModeId);
    }

    if (shuffleModeType == null) {
      if (playlist != null) {
        shuffleModeType = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleModeType = audioService.getShuffleMode();
      } else {
        shuffleModeType = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleModeType;
  }

  /**
   * Guard used by most playback actions: true only with a bound service whose playlist
   * isSamePlaylist as the one shown.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * When both views exist, exactly one of play and pause is visible. Pause shows only while
   * playing this list, so playback of another list still shows play.
   */
  private void updatePlayPauseButtons(boolean duringPlayback) {
    boolean showPlay = duringPlayback && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      int visibility = showPlay ? View.GONE : View.VISIBLE;
      playButton.setVisibility(visibility);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      int visibility = showPlay ? View.VISIBLE : View.GONE;
      pauseButton.setVisibility(visibility);
    }
  }

  // Streams whose metadata could not be read are not queried again
  private boolean isNewBadHtml(String uri) {
    // A null uri counts as already failed, so no metadata fetch is made for it.
    final boolean isNew = uri != null && !uri.equals(lastBadHtml);
    return isNew;
  }

  /**
   * Checks the disk for the file at the cache service's path for the key; CacheSyncTask calls it
   * from its background thread.
   */
  private boolean isCachedFileAvailable(String key) {
    return audioCacheService != null && key != null && key.length() > 0
        && new File(audioCacheService.getCachedPath(key)).exists();
  }

  /**
   * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
   * messages; null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist()) {
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          if (blinkAnimator != null) {
            blinkAnimator.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        if (p == null || p.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        } else {
          boolean isSamePlaylist = playlist.isSamePlaylist(p);
          if (isSamePlaylist) {
            playlist = p;
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
             if (adapter != null) {
               adapter.setPlaylist(p);
            }
          }
        }

        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      Playlist.ShuffleMode mode = Audio377556.this.getShuffleMode();
      updateShuffleIcon(mode);
      Playlist.RepeatMode repeatMode = Audio377556.this.getRepeatMode();
      updateRepeatIcon(repeatMode);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag drops; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private static boolean enabled = true;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Remembers type and row, then asks for storage write access if missing, through a rationale
   * dialog when the platform suggests one. With access already granted it sets the sound at once
   * and clears the pending fields. The request code equals the permission type, which
   * onRequestPermissionsResult maps back.
   */
  private void requestStoragePermission(int permissionType, int rowIndex) {
    pendingPermissionType = permissionType;
    pendingPermissionTrack = rowIndex;
    int checkPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (checkPerm != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The pending field is read when OK is pressed, so it still holds the type stored
                // above unless another request replaced it.
                ActivityCompat.requestPermissions(Audio377556.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
            }
          }};

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }};
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, okListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(Audio377556.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionType);
      }
    } else {
      // We have permission, so carry on
      switch (permissionType) {
      case PERMISSION_TO_SET_RINGTONE:
        setRingtoneFor(rowIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case PERMISSION_TO_SET_NOTIFICATION_SOUND:
        setRingtoneFor(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case PERMISSION_TO_SET_ALARM_SOUND:
        setRingtoneFor(rowIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Names the sound kind for toasts; any type other than alarm, ringtone or notification throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId = 0;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;

    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resId);
  }

  /**
   * A device reporting no phone radio is not a phone; a missing TelephonyManager counts as a
   * phone.
   */
  private boolean isPhoneDevice() {
    TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    boolean isPhone = mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return isPhone;
  }

  /**
   * Refuses with a toast when external storage is not mounted, there is no playlist or item for
   * the row, the track is a live stream, or a ringtone is asked for on a device without a phone.
   * Otherwise SetRingtoneService receives the item, the playlist folder and the type; its
   * broadcast reaches SetRingtoneReceiver.
   */
  private void setRingtoneFor(int rowIndex, int ringtoneType) {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(rowIndex) ? playlist.getItem(rowIndex) : null;
        if (item != null) {
          boolean isStream = item.type.isLiveStream();
          if (isStream) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.example.janetjacksonmadefornow.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.example.janetjacksonmadefornow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.example.janetjacksonmadefornow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      final String storageMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, storageMsg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Expands the busy indicator now when the refresh entry exists; otherwise records that it is
   * wanted so onCreateOptionsMenu expands it later.
   */
  private void showRefreshItem() {
    boolean start = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      start = false;
    }
    this.refreshInProgress = start;
  }

  /**
   * Collapses the indicator if present and clears any deferred request for it.
   */
  private void hideRefreshItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshInProgress = false;
  }

  /**
   * Sets the mode on the local list and shuffles it for SHUFFLE, applies it to the service's list,
   * updates the icon, stores the name under "PLAYLIST_MODE" and shows the toast when a message is
   * given.
   */
  private void applyShuffleMode(Playlist.ShuffleMode shuffleModeType, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleModeType;
      if (shuffleModeType == Playlist.ShuffleMode.SHUFFLE) {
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
      servicePlaylist.shuffleMode = shuffleModeType;
      // The service's list is shuffled only when its play order differs from this list's, so a
      // shared instance is not shuffled twice.
      if (shuffleModeType == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameShuffle(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleModeType);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleModeType.name());
        edit.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through setRepeatMode while the local list's field is set directly;
   * the name is stored under "REPEAT_MODE" for getRepeatMode.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatModeType, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatModeType);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatModeType;
    }

    updateRepeatIcon(repeatModeType);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatModeType.name());
        edit.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Hands a freshly loaded playlist to the service, keeping the track that is currently playing
  private void mergePlaylist(Playlist newPlaylist) {
    // Needs a bound service; when it has no list the new one is handed over without index
    // matching. If the service's list is neither identical to the shown one nor the same playlist
    // as the new one, the method returns and the service keeps its list. Otherwise the new list
    // takes the service's playback state before the hand-over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareMerge();
        if (!servicePlaylist.isIdenticalTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service's current index is trusted only while the new list still has the item the
          // service is playing there. Otherwise the item is looked up in the new list, first as an item
          // and then by uri. Example: the service is on index 4 playing "b.mp3" and the new list
          // has "b.mp3" at index 2, so the new current index becomes 2.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index of -1 or past the end leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Play hands this playlist to the service and sends its current index, or 0 without a list.
   * Pause and stop just send their actions. Previous and next go to the service when it plays this
   * list; otherwise they move this list's cursor and redraw the rows.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      Intent intent = null;
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          String playAction = audioService.getPlayAction();
          intent = new Intent(playAction, null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.example.janetjacksonmadefornow.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else {
        if (id == R.id.pause) {
          if (audioService != null) {
            final String pauseAction = audioService.getPauseAction();
            intent = new Intent(pauseAction, null, this, audioService.getClass());
            startService(intent);
          }
        } else {
          if (id == R.id.stop) {
            if (audioService != null) {
              final String stopAction = audioService.getStopAction();
              intent = new Intent(stopAction, null, this, audioService.getClass());
              startService(intent);
            }
          } else {
            if (id == R.id.prev) {
              if (isPlayingCurrentPlaylist()) {
                final String prevAction = audioService.getPrevAction();
                intent = new Intent(prevAction, null, this, audioService.getClass());
                startService(intent);
              } else {
                if (playlist != null) {
                  playlist.previous();
                  RecyclerView recycler = recyclerView;
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
              }
            } else {
              if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                  final String nextAction = audioService.getNextAction();
                  intent = new Intent(nextAction, null, this, audioService.getClass());
                  startService(intent);
                } else {
                  if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView recycler = recyclerView;
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                }
              } else {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with its toast. Example: ONE_TRACK
                // becomes ALL_TRACKS with the repeating_all_songs message.
                if (id == R.id.indicator_shuffle) {
                  Playlist.ShuffleMode mode = getShuffleMode();
                  String message = null;
                  if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                  } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                  }

                  applyShuffleMode(mode, message);
                } else {
                  if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    String message = null;
                    switch (mode) {
                    case OFF:
                      mode = Playlist.RepeatMode.ONE_TRACK;
                      message = getString(R.string.repeating_current_song);
                      break;

                    case ONE_TRACK:
                      mode = Playlist.RepeatMode.ALL_TRACKS;
                      message = getString(R.string.repeating_all_songs);
                      break;

                    case ALL_TRACKS:
                      mode = Playlist.RepeatMode.OFF;
                      message = getString(R.string.repeat_is_off);
                      break;

                    default:
                      return;
                    }

                    applyRepeatMode(mode, message);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package;
   * onActivityResult continues with the stored type and row. Pressing cancel or dismissing the
   * dialog clears them.
   */
  private void requestWriteSettingsPermission(int permissionType, int rowIndex) {
    pendingPermissionType = permissionType;
    pendingPermissionTrack = rowIndex;
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          Uri packageUri = Uri.parse("package:" + getPackageName());
          intent.setData(packageUri);
          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
        }
      }};

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }};

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, okListener, cancelListener);
  }

  /**
   * OK and cancel share one click listener, which tells them apart by the button value it
   * receives.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Before Android M no grant is needed, so the result is true there.
   */
  private boolean canWriteSettings() {
    boolean granted = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      granted = Settings.System.canWrite(this);
    }

    return granted;
  }

  @Override
  public void onItemClick(int rowIndex) {
    // Negative rows, such as RecyclerView.NO_POSITION, are ignored.
    if (rowIndex < 0) return;

    this.playTrack(rowIndex);
  }

  /**
   * Builds a row's menu: track info only when the row has an item, ringtone only on phones, and
   * the other entries by their flags, each with its action as group and the row as item id. An
   * invalid row or missing playlist adds nothing.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
    if (playlist != null) {
      if (playlist.isValidIndex(rowIndex)) {
        AudioItem item = playlist.getItem(rowIndex);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(ID_MENU_TRACK_INFO, rowIndex, MENU_SECTION, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && this.isPhoneDevice()) {
          menu.add(ID_MENU_SET_RINGTONE, rowIndex, MENU_SECTION, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(ID_MENU_SET_NOTIFICATION_SOUND, rowIndex, MENU_SECTION, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(ID_MENU_SET_ALARM_SOUND, rowIndex, MENU_SECTION, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(ID_MENU_SHARE_TRACK_INFO, rowIndex, MENU_SECTION, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
   * active tint, and ALL_TRACKS the plain icon in the active tint. Without the view nothing
   * changes.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color;
      switch (mode) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveIconColor;
        break;

      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeIconColor;
        break;

      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = activeIconColor;
        break;

      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SEQUENTIAL sets the plain icon in the inactive tint; SHUFFLE keeps the current drawable and
   * only tints it active.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      int color;
      switch (mode) {
      case SEQUENTIAL:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveIconColor;
        break;

      case SHUFFLE:
        color = activeIconColor;
        break;

      default:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * -1 means the active colour comes from the toolbar theme when that attribute is set; any other
   * value is the active colour itself. The inactive colour starts equal to it and is derived from
   * the theme when one exists, then every control is tinted, with shuffle and repeat in the
   * inactive colour.
   */
  private void applyToolbarTheme(int themeColor) {
    int tint = 0;
    if (themeColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getActiveColor(ThemeUtils.wrap(this, toolbarTheme));
        this.activeIconColor = themeColor;
      }
    } else {
      this.activeIconColor = themeColor;
    }

    inactiveIconColor = activeIconColor;
    tint = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (tint != 0) {
      inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, tint), activeIconColor);
    }

    final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView controlIcon = (ImageView)this.findViewById(R.id.pause);
    if (controlIcon != null) {
      controlIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView info = (TextView)this.findViewById(R.id.track_title);
    if (info != null) {
      info.setTextColor(activeIconColor);
    }

    TextView timer = (TextView)this.findViewById(R.id.time_current);
    if (timer != null) {
      timer.setTextColor(activeIconColor);
    }

     controlIcon = (ImageView)this.findViewById(R.id.prev);
    if (controlIcon != null) {
      controlIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

     controlIcon = (ImageView)this.findViewById(R.id.next);
    if (controlIcon != null) {
      controlIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      tint = this.inactiveIconColor;
      shuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }

    timer = (TextView)this.findViewById(R.id.time_total);
    if (timer != null) {
      timer.setTextColor(activeIconColor);
    }

  }

  @Override
  protected void onToolbarSwatchReady(int overallBackgroundColor, int themeColor) {
    // Unless the swatch equals 0xFFFFFFFF it becomes the music control bar's background; the theme
    // colour always goes to applyToolbarTheme.
    if (overallBackgroundColor != 0xFFFFFFFF) {
      toolbarColor = overallBackgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    this.applyToolbarTheme(themeColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activities are listed in the activity_000_classes array.
    String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
    return classNames;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the system screen the grant is checked again; with it, a pending request continues
    // into the storage check, without it the pending fields are cleared.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      final boolean canWrite = canWriteSettings();
      if (canWrite) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes equal the permission types set in requestStoragePermission; a grant sets the
    // matching sound for the stored row. The pending fields are cleared afterwards whatever the
    // outcome, including unknown codes passed to the superclass.
    switch (requestCode) {
    case PERMISSION_TO_SET_RINGTONE: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case PERMISSION_TO_SET_NOTIFICATION_SOUND: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case PERMISSION_TO_SET_ALARM_SOUND: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default: {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    }

    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Listens for the ringtone service's success and error broadcasts; neither branch takes any
   * action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.example.janetjacksonmadefornow.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else {
        if ("com.example.janetjacksonmadefornow.SetRingtoneService.ERROR".equals(action)) {
        }
      }
    }
  }

  /**
   * Each broadcast starts a new sync task and replaces the field, so onStop cancels only the
   * latest one.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A cache file has been loaded: its records are synced as at start.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio377556.this;
      cacheSyncTask.execute();
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's current list with the stored modes, merge it into
   * the service, rebind the adapter and refresh icons; LOADED also saves it and refreshes the
   * controls, while EXPANDED hides the busy indicator. NOT_LOADED starts an expansion, SAVED is
   * ignored, and ERROR hides the indicator only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service's list with the list
        // shown until now; a bound service with no list counts as the same.
        boolean isSamePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Audio377556.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio377556.this.getShuffleMode();
        Playlist p = Audio377556_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          // The stored shuffle and repeat choices override whatever the loaded list carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          refreshList();
          Playlist.ShuffleMode mode = Audio377556.this.getShuffleMode();
          updateShuffleIcon(mode);
          Playlist.RepeatMode repeat = Audio377556.this.getRepeatMode();
          updateRepeatIcon(repeat);
          savePlaylist();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              if (blinkAnimator != null) {
                blinkAnimator.start();
              }
            }
          }
        }
      } else {
        if ("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          expandPlaylist();
        } else {
          if ("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isSamePlaylist = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Audio377556.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio377556.this.getShuffleMode();
            Playlist p = Audio377556_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
              playlist = p;
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              mergePlaylist(playlist);
              refreshList();
              Playlist.ShuffleMode mode = Audio377556.this.getShuffleMode();
              updateShuffleIcon(mode);
              Playlist.RepeatMode repeat = Audio377556.this.getRepeatMode();
              updateRepeatIcon(repeat);
              if (isSamePlaylist) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
              }
            }

            hideRefreshItem();
          } else {
            if ("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
              if ("com.example.janetjacksonmadefornow.Audio377556.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                  // PlaylistStatus.valueOf throws on a status name that is not one of its
                  // constants.
                  PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                  switch (status) {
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
        }
      }
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The cache service is pointed at CACHE_FILE, then STATUS_FILE is merged in, before the
      // first sync runs, so the sync sees both files' records.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchCacheFile(CACHE_FILE);
      audioCacheService.mergeCacheFile(STATUS_FILE);
      // Sync audio cache during app start
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio377556.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheConnectionTask = null;
    }
  };

  /**
   * Walks the shown playlist off the main thread, reading the activity's fields directly, and
   * returns whether any cache record changed; onPostExecute redraws the rows only then and only if
   * not cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio377556 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object... params) {
      boolean anyChanges = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // With caching disabled no file counts as present, so every cached track is marked
        // incomplete.
        boolean useExternal = CacheSettings.isCachingEnabled();
        boolean autoDownload = CacheSettings.isResumeDownloadEnabled();
        if (activity.audioService != null) {
          boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list the current track is AudioItem.none(), so
          // matchesTrack finds no row.
          AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isSameTrack = track.matchesTrack(currentTrack);
              if (activity.audioCacheService.isAvailable(uri)) {
                boolean exists = false;
                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                // A record flagged cached whose file is gone is marked incomplete; a DOWNLOADED
                // record is marked complete when its file exists and set to NONE when it does not.
                if (ci.cached) {
                  exists = useExternal && activity.isCachedFileAvailable(ci.fileName);
                  if (!exists) {
                    activity.audioCacheService.setComplete(uri, false);
                    anyChanges = true;
                  }
                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                  exists = useExternal && activity.isCachedFileAvailable(ci.fileName);
                  if (exists) {
                    activity.audioCacheService.setComplete(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  anyChanges = true;
                }
                // With resume downloads on, a QUEUED cacheable non-stream track starts downloading
                // again. A record left PLAYING or STREAMING for a row that is not the service's
                // current track becomes STOPPED.
                CacheItem.CacheStatus oldStatus = ci.status;
                if (autoDownload && oldStatus == CacheItem.CacheStatus.QUEUED) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(track.uri);
                  }
                } else if ((oldStatus == CacheItem.CacheStatus.PLAYING || oldStatus == CacheItem.CacheStatus.STREAMING)
                    && (!isSamePlaylist || !isSameTrack)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  anyChanges = true;
                }
              }
              // The current track's status follows the player: STREAMING or PLAYING while playing,
              // PAUSED when paused; other states leave it unchanged.
              if (isSamePlaylist && isSameTrack) {
                if (activity.audioService.isPlaying()) {
                  boolean streaming = activity.audioService.isStreaming();
                  activity.audioCacheService.setStatus(uri, streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                  anyChanges = true;
                } else {
                  if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                    anyChanges = true;
                  }
                }
              }
            }
          }
        } else {
          // Without a bound player only the file checks run.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.audioCacheService.isAvailable(uri)) {
                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                if (ci.cached) {
                  boolean exists = useExternal && activity.isCachedFileAvailable(ci.fileName);
                  if (!exists) {
                    activity.audioCacheService.setComplete(uri, false);
                    anyChanges = true;
                  }
                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean exists = useExternal && activity.isCachedFileAvailable(ci.fileName);
                  if (exists) {
                    activity.audioCacheService.setComplete(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  anyChanges = true;
                }
              }
            }
          }
        }
      }
      return anyChanges;
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean refresh = (Boolean)result;
      if (!isCancelled() && refresh && activity.recyclerView != null) {
        RecyclerView rv = activity.recyclerView;
        RecyclerView.Adapter adapter = rv.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Each tick flips the current-time view between visible and invisible; started when playback
   * pauses and stopped by stopBlinking.
   */
  private BlinkAnimator blinkAnimator = new BlinkAnimator(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        int visibilityId = blinkVisible ? View.VISIBLE : View.INVISIBLE;
        currentTimeView.setVisibility(visibilityId);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Ignores every broadcast unless the service plays the shown list. STATE_CHANGED updates the
   * controls per state and redraws rows, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
   * sets the title, ERROR shows its message as the title, and TRACK_CHANGED does nothing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final boolean samePlaylist = Audio377556.this.isPlayingCurrentPlaylist();
      if (!samePlaylist) return;

      if ("com.example.janetjacksonmadefornow.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.STATE");
        // valueOf throws when the extra is missing or is not a PlaybackState name.
        final AudioService.PlaybackState stateType = AudioService.PlaybackState.valueOf(state);
        switch (stateType) {
        case Playing:
          Audio377556.this.refreshPlaybackUi();
          Audio377556.this.updatePlayPauseButtons(true);
          Audio377556.this.stopBlinking();
          break;

        case Paused:
          Audio377556.this.updatePlayPauseButtons(false);
          if (blinkAnimator != null) {
            blinkAnimator.start();
          }
          break;

        // Preparing shows the pause button, zeroes the bar and time and shows the new title before
        // sound starts.
        case Preparing:
          if (audioService != null) {
            Audio377556.this.setTrackTitle(audioService.getNowPlayingText());
          }
          Audio377556.this.updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          Audio377556.this.setCurrentTimeText("0:00");
          break;

        case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar) Audio377556.this.findViewById(R.id.seekbar);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }

          Audio377556.this.setCurrentTimeText("0:00");
          Audio377556.this.updatePlayPauseButtons(false);
          stopBlinking();

          // A stop clears the title, except when it is unset or the no_track placeholder, which
          // stays.
          if (statusText == null || statusText.equals(getString(R.string.no_track))) {
          } else {
            setTrackTitle("");
          }

          break;

        default:
          break;
        }

        RecyclerView recycler = Audio377556.this.recyclerView;
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.example.janetjacksonmadefornow.broadcast.POSITION_CHANGED".equals(action)) {
        SeekBar seekBar = Audio377556.this.seekBar;
        if (seekBar != null) {
          final int curPosition = intent.getIntExtra("com.example.janetjacksonmadefornow.extra.SEEK_POSITION", 0);
          seekBar.setProgress(curPosition);
          Audio377556.this.setCurrentTimeText(TimeFormatter.format(curPosition));
        }
      } else if ("com.example.janetjacksonmadefornow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.NOW_PLAYING_TEXT");
        // Example: an empty text shows no_track; a non-empty text arriving while stopped becomes
        // empty unless the title is unset or the placeholder.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
            } else {
              nowPlayingText = "";
            }
          }
        }

        Audio377556.this.setTrackTitle(nowPlayingText);
      } else if ("com.example.janetjacksonmadefornow.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.example.janetjacksonmadefornow.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.ERROR_MESSAGE");
        if (errorText != null) {
          Audio377556.this.setTrackTitle(errorText);
        }
      }
    }
  }
}
