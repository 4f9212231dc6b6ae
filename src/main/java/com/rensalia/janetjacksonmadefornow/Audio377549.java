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
import java.util.concurrent.TimeUnit;

/**
 * Shows a list of audio files.  Clicking on one of the list items will
 * play that item.
 */
public class Audio377549
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemMenuListener
{
	/**
	 * Mirrors the audio service's local broadcasts onto the playback panel: state changes switch
	 * buttons, blinking and title, position changes move the seek bar, text changes set the title
	 * and errors replace it with the message.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			String action = intent.getAction();

			// Every action is dropped unless the service's list is equivalent to this screen's, so
			// playback started from another screen's list never rewrites these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.example.janetjacksonmadefornow.broadcast.STATE_CHANGED".equals(action))
			{
				String sState = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.STATE");
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState and NullPointerException if the STATE extra is missing, so the
				// service must always send a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				switch (state)
				{
				// A new track is loading: the title comes from the service, the pause button is
				// shown, blinking stops and the position display is reset to the start before any
				// duration is known.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Passing true shows the pause button, since updatePlayPauseButtons also
					// requires isPlayingCurrentPlaylist, which the guard above has already
					// confirmed.
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// A full refresh is needed here rather than a button swap, because only
				// refreshPlaybackUi reads the new track's duration into the seek bar maximum and
				// starts the once-a-second progressUpdater.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// A paused track keeps its position on screen; the current-time label is made to
				// blink instead of being reset.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again before being reset.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only when it is not already the no_track placeholder,
					// so an idle screen keeps showing that placeholder rather than an empty line.
					if ((statusText != null) &&
						  !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// The list is redrawn after any state change so rows can reflect the new state of
				// the current track; recyclerView is set in onCreate and is assumed non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.example.janetjacksonmadefornow.broadcast.POSITION_CHANGED".equals(action))
			{
				// Once onStop has cleared seekBar, position updates are dropped until
				// refreshPlaybackUi looks the view up again on the next start.
				if (seekBar != null)
				{
					// A missing extra reads as 0, which moves the bar to the start and shows the
					// formatted zero position.
					int nPosition = intent.getIntExtra("com.example.janetjacksonmadefornow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(nPosition);
					setCurrentTimeText(TimeFormatter.format(nPosition));
				}
			}
			else if ("com.example.janetjacksonmadefornow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String sNowPlaying = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no_track placeholder, so the title
				// line is never left blank by this branch.
				if (sNowPlaying == null ||
						sNowPlaying.length() == 0)
				{
					sNowPlaying = getString(R.string.no_track);
				}
				else
				{
					// When the service has stopped and the title shows anything but the
					// placeholder, the new text is replaced with an empty string, so a stopped
					// player shows a blank title instead of the last track's name.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track)))
						{
							sNowPlaying = "";
						}
					}
				}
				setTrackTitle(sNowPlaying);
			}
			else if ("com.example.janetjacksonmadefornow.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.example.janetjacksonmadefornow.broadcast.ERROR".equals(action))
			{
				String sError = intent.getStringExtra("com.example.janetjacksonmadefornow.extra.ERROR_MESSAGE");
				// A missing message leaves the current title in place rather than clearing it.
				if (sError != null)
				{
					setTrackTitle(sError);
				}
			}
		}
	};
	
	/**
	 * Receives the two outcomes broadcast by SetRingtoneService; both recognised actions leave the
	 * screen unchanged.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.janetjacksonmadefornow.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.example.janetjacksonmadefornow.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	};
	
	/**
	 * Handles replies from the playlist manager service: a loaded or expanded list replaces this
	 * screen's list, a failed load triggers expansion, and an expansion error stops the refresh
	 * progress indicator.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated against the previous list, before the field is replaced below: it is
				// true when the service has no list or holds one equivalent to the old one, and
				// decides whether the service should adopt the new object.
				boolean bIsGlobalPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Both modes are read from preferences before the swap and written onto the
				// incoming list, so a list read from file never overrides the user's saved shuffle
				// and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The list is passed through the manager's static slot, not the intent; a null
				// there makes this whole branch a no-op.
				Playlist playlist = Audio377549_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio377549.this.playlist = playlist;
					Audio377549.this.playlist.repeatMode = repeatMode;
					Audio377549.this.playlist.shuffleMode = shuffleMode;
					// attachPlaylist runs before the list is shown so the new list can take over
					// the service's current track index and playback state first.
					attachPlaylist(Audio377549.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list, now carrying the current modes, is written back to
					// the playlist file through the manager's SAVE action.
					savePlaylistFile();
					// Only when the service was idle or on this screen's list does it switch to
					// the new object; a service playing some other list keeps it untouched.
					if (bIsGlobalPlaylist)
					{
						audioService.setPlaylist(Audio377549.this.playlist);
						// retryCount is reset whenever the service gets a new list, here and in
						// every other place that calls setPlaylist.
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && 
							isPlayingCurrentPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A file that could not be loaded, for example one older than the requested
				// maximum age, falls back to rebuilding the list from resources, which starts the
				// progress indicator.
				expandPlaylist();				
			}
			else if ("com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as the loaded branch, but without a save call here and without
				// refreshing the playback panel.
				boolean bIsGlobalPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio377549_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio377549.this.playlist = playlist;
					Audio377549.this.playlist.repeatMode = repeatMode;
					Audio377549.this.playlist.shuffleMode = shuffleMode;
					attachPlaylist(Audio377549.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (bIsGlobalPlaylist)
					{
						audioService.setPlaylist(Audio377549.this.playlist);
						audioService.retryCount = 0;
					}
				}
				// Progress stops even when no list came back, so the refresh indicator never stays
				// spinning after an expansion reply.
				stopProgress();
			}
			else if ("com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra carries a PlaylistStatus name; only an expansion error needs
				// handling, because expandPlaylist is the only request here that starts the
				// progress indicator.
				String sStatus = intent.getStringExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.STATUS");
				if (sStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus); 
					switch (status)
					{
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	};
	
	/**
	 * Each LOADED broadcast from the cache service starts a new CacheSyncTask and replaces the
	 * reference to any earlier one, so onStop can cancel only the most recent task.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			// A cache file has been loaded: its records are synced as at start.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio377549.this;
			cacheSyncTask.execute();
		}
	};
	/**
	 * The four receiver fields double as registration flags: non-null means registered, and
	 * onStart and onStop register and clear each one exactly once per start.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Refresh action from the options menu; null when the menu has not been built or the list is
	 * not expandable, in which case startProgress defers instead.
	 */
	private MenuItem refreshItem;
	/**
	 * Keeps the refresh action in the options menu; set when the list is expandable and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that progress was requested before the refresh item existed; onCreateOptionsMenu
	 * replays it once the item is available.
	 */
	private boolean startProgressWhenReady;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Asks for track 0 to start once both the service and the list are available; cleared after it
	 * is handled.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 meaning none; takes priority
	 * over pendingAutoPlay and is reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean inConfigChange;
	/**
	 * Whether the list comes from the playlist manager (load or expand) instead of being built
	 * directly from resources; drives onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
	private boolean shareInOptions = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	int appIconId = -1;
	private int toolbarColor;
	/**
	 * Initial tint for active controls until applyColors replaces it with a theme or toolbar
	 * color.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for inactive shuffle and repeat indicators; applyColors derives it from activeColor.
	 */
	private int inactiveColor = 0xdfffffff;
	private AudioService audioService;
	/**
	 * serviceBound becomes true on connection, serviceBinding as soon as a bind is requested;
	 * onStop unbinds when either is set, so a bind still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility applied on the blinker's next tick; flipped after every tick that finds the
	 * label.
	 */
	private boolean blinkOn = false;
	private SeekBar seekBar;

	private TextView trackTitleView;
	/**
	 * Text last passed to setTrackTitle, kept even when the view is missing; compared against the
	 * no_track placeholder to decide whether newer text may overwrite it, and saved in instance
	 * state.
	 */
	private String statusText;
	/**
	 * Created during activity construction, so it posts to the main thread's looper; used to run
	 * dialog work after callbacks return.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Pending permission request (one of the SAVE_ constants) and the track it applies to; -1
	 * means none, and both survive the round trip through permission dialogs and the system
	 * settings screen.
	 */
	private int permissionType = -1;
	private int permissionTrack = -1;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connection the cache service is told which cache file to use, this screen's own cache
	 * file is merged in, and the cache sync starts; disconnection only clears the bound flag and
	 * the controller field.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio377549_cache.dat");
			// Sync audio cache during app start
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio377549.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheControl = null;
		}
	};
	private AudioCacheController cacheControl;
	/**
	 * On connection the service's list is reconciled with this screen's list, the panel is
	 * refreshed, blinking resumes for a paused track, and any auto-play requested at launch is
	 * carried out.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service object comes from ServiceBinder's serviceRef; the code below checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && 
					isPlayingCurrentPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one simply takes this screen's list.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// For an equivalent list the screen adopts the service's object instead, so
					// both share one current index and shuffle order and the adapter draws the
					// service's view of it.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play waits for the connection because it needs both the service and a list;
				// a specific launch track wins over the generic request for track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Indicators are refreshed from the saved modes even when no list is loaded yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * Polls the service once a second to move the seek bar and current-time label; it reposts
	 * itself only while the service reports playing, so pausing, a null seek bar or a missing
	 * service ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int nPosition = audioService.getPosition();
				// A position of -1 means the service has none to report, so the label shows the
				// zero time instead of a formatted value.
				if (nPosition != -1)
				{
					seekBar.setProgress(nPosition);
					setCurrentTimeText(TimeFormatter.format(nPosition));
				}
				else
				{
					seekBar.setProgress(nPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(
						this,
						1000);
				}
			}
		}
	};
	/**
	 * Rebuilds the whole playback panel from the service: an enabled seek bar with duration,
	 * position, title and buttons when the service holds this screen's list, otherwise an idle
	 * panel with zero times and the no_track title.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop clears the field; a layout without the seek bar
		// leaves the panel untouched.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// An existing title other than the placeholder is kept, so an error or custom
					// text is not overwritten on every refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int nPosition = audioService.getPosition();
					if (nPosition != -1)
					{
						seekBar.setProgress(nPosition);
						setCurrentTimeText(TimeFormatter.format(nPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int nTotalTime = audioService.getDuration();
					// A duration of -1 means unknown and is shown as zero time.
					if (nTotalTime != -1)
					{
						setTotalTimeText(TimeFormatter.format(nTotalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// The ticker starts only while playing; a paused track shows its last position
					// without polling.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(
							progressUpdater,
							1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is set on each refresh; a user drag seeks the service only while it
				// holds this list, while the time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(
						SeekBar seekBar,
						int progress,
						boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(
						SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(
						SeekBar seekBar)
					{
					}
				});
				// audioService is non-null here because the enclosing branch checked it.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle panel: the seek bar is disabled so dragging it cannot seek another screen's
				// playback.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// The list is redrawn so rows stop showing any playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Looks the label up only once and caches it; if the layout lacks it the text is silently
	 * dropped. setTotalTimeText follows the same pattern.
	 */
	private void setCurrentTimeText(String sTime)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(sTime);
	}

	private void setTotalTimeText(String sTime)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(sTime);
	}
	private Toast toast = null;
	/**
	 * Each tick shows or hides the current-time label and flips blinkOn, producing the blink while
	 * paused; nothing happens until the label has been looked up.
	 */
	private BlinkAnimator blinker = new BlinkAnimator(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
	/**
	 * Keeps exactly one of play and pause visible: pause shows only when bStarting is true and the
	 * service holds this list, so true with another screen's list still shows play.
	 */
	private void updatePlayPauseButtons(
		boolean bStarting)
	{
		boolean bPlaying = (bStarting && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (bPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (bPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}
	/**
	 * Stopping also forces the label visible, so blinking can never leave it hidden; it does
	 * nothing until the label has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Tests only that the service holds a list equivalent to this one, not that anything is
	 * playing; it is also true while paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean bIsPlaying = audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		return bIsPlaying;
	}
	/**
	 * The text is stored before the view lookup so statusText stays right even when the view is
	 * absent.
	 */
	private void setTrackTitle(String sTitle)
	{
		statusText = sTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}
	/**
	 * Asks the playlist manager service to expand the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio377549_PlaylistManager.class); 
		// The expander describes the list with the same path, mode and owner class used for the
		// directly built list in onCreate.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio377549/playlist_844571_681005_377549";
		pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClass = getClass().getName();
		Playlist playlist = pe.build();
		// The built list is placed in the manager's static slot before the service is started; the
		// reply handlers read the result back from that same slot.
		Audio377549_PlaylistManager.setCurrentPlaylist(playlist);
		// Resource array IDs are sent rather than contents, together with the file name to save
		// the expanded list to.
		intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377549_track_files);
		intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377549_track_titles);
		intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377549_track_descriptions);
		intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377549_track_types);
		intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", "Audio377549_playlist.json");
		intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startProgress();
	}
	/**
	 * Puts the current list into the adapter, restores the saved scroll position and then carries
	 * out any pending auto-play if the service is already connected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		// The adapter is created once with this activity as click and menu listener; later calls
		// only swap the list inside it.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio377549));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// This per-activity store holds the list position written by saveListState, separate from
		// the named store used for modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int nFirst = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(nFirst);
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean bIsGlobalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped or paused on a different list,
				// so it never interrupts running playback; the request is cleared either way.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !bIsGlobalPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				boolean bIsGlobalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !bIsGlobalPlaylist))
				{
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	/**
	 * Applies the mode to both this screen's list and the service's list, saves it under
	 * PLAYLIST_MODE and optionally shows a toast.
	 */
	private void setShuffleMode(
		Playlist.ShuffleMode mode,
		String sToastMesage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist globalPlaylist = null;
		if (audioService != null)
		{
			globalPlaylist = audioService.getPlaylist();
		}
		if (globalPlaylist != null)
		{
			globalPlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when its order does not already match this
			// list's, so two equivalent lists end up with the same shuffled order instead of two
			// different ones.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !globalPlaylist.hasSameShuffle(playlist)))
				globalPlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String sMode = mode.name();
				editor.putString("PLAYLIST_MODE", sMode);
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (sToastMesage != null && sToastMesage.length() > 0)
			showToast(sToastMesage);
	}
	/**
	 * Pushes the repeat mode to the service and this list, updates the indicator, saves it under
	 * REPEAT_MODE and optionally shows a toast.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode mode,
		String sToastMesage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String sMode = mode.name();
				editor.putString("REPEAT_MODE", sMode);
				editor.commit();
			}
		}
		if (sToastMesage != null && sToastMesage.length() > 0)
			showToast(sToastMesage);
	}
	/**
	 * Preferences win: getString has a default and valueOf either returns a mode or throws, so the
	 * list and service fallbacks below are reached only if no preference store is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String sMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(sMode);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String sMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(sMode);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	/**
	 * A named preference file, so shuffle and repeat modes are kept apart from the per-activity
	 * store used for scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = null;

		prefs = getSharedPreferences("com.example.janetjacksonmadefornow.AudioActivity", Context.MODE_PRIVATE);

		return prefs;
	}
	/**
	 * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL resets the shuffle icon and
	 * tints it inactive. A null mode throws in the switch.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color = 0;
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon.
	 * Both repeating modes end with the active tint and OFF with the inactive one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color = 0;
			switch (mode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Final step of the storage permission flow: the request codes are the SAVE_ constants passed
	 * as permissionType, and a grant sets the remembered track as that sound type.
	 */
	@Override
	public void onRequestPermissionsResult(
		final int requestCode,
		final String permissions[],
		final int[] grantResults)
	{
		switch (requestCode)
		{
		case SAVE_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SAVE_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SAVE_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after any result, including a denial or an empty result
		// array.
		permissionType = -1;
		permissionTrack = -1;
	}
	/**
	 * Return from the system write-settings screen: the result code is ignored and
	 * canWriteSettings is checked again, because the user may change the setting there.
	 */
	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data)
	{
		switch (requestCode)
		{
		case WRITE_SETTINGS_PERMISSION_REQUEST:
			if (canWriteSettings())
			{
				if (permissionType != -1 && permissionTrack != -1)
				{
					// With write access granted the flow continues to the storage permission step
					// for the same pending request.
					ensureStoragePermission(permissionType, permissionTrack);
				}
			}
			else
			{
				permissionType = -1;
				permissionTrack = -1;
			}				
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private static final int SAVE_RINGTONE = 1;
	private static final int SAVE_NOTIFICATION_SOUND = 2;
	private static final int SAVE_ALARM_SOUND = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Second step of setting a sound: records the request, then either asks for storage permission
	 * (after an explanation dialog if the platform suggests one) or, when already granted, sets
	 * the sound at once and clears the pending request.
	 */
	private void ensureStoragePermission(
		final int permissionRequest,
		final int nTrack)
	{
		permissionType = permissionRequest;
		permissionTrack = nTrack;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type doubles as the request code, so
								// onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions(Audio377549.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionType = -1;
								permissionTrack = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							permissionType = -1;
							permissionTrack = -1;
						}
					}
					);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio377549.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionType);
			}
		}
		else
		{
			switch (permissionType)
			{
			case SAVE_RINGTONE:
				setRingtone(nTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case SAVE_NOTIFICATION_SOUND:
				setRingtone(nTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SAVE_ALARM_SOUND:
				setRingtone(nTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionType = -1;
			permissionTrack = -1;
		}
	}
	/**
	 * First step on newer platforms: after the user confirms, opens the system screen for this
	 * package, whose return is handled in onActivityResult; any other choice or cancelling clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(
		final int permissionRequest,
		int nTrack)
	{
		permissionType = permissionRequest;
		permissionTrack = nTrack;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:" + Audio377549.this.getPackageName()));
						startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionType = -1;
						permissionTrack = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					permissionType = -1;
					permissionTrack = -1;
				}
			});
	}
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling by
	 * back press goes to the separate canceller.
	 */
	private void showConfirmDialog(
		String sMessage,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener canceller)
	{
		android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
		adb.setMessage(sMessage);
		adb.setPositiveButton(android.R.string.ok, listener);
		adb.setNegativeButton(android.R.string.cancel, listener);
		adb.setOnCancelListener(canceller);
		adb.create().show();
	}
	/**
	 * One Toast object is reused, so rapid toggling replaces the shown text instead of queueing a
	 * toast per tap.
	 */
	private void showToast(String sMessage)
	{
		if (sMessage == null || sMessage.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(sMessage);
			toast.show();
		}
	}
	/**
	 * Assumes a phone unless a telephony manager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean isPhoneDevice()
	{
		boolean bIsPhone = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			bIsPhone = false;

		return bIsPhone;
	}
	/**
	 * Context-menu dispatcher: the item ID is the track position and the group ID picks the
	 * action; an ID of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int nId = item.getItemId();
		if (nId == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;
		AudioItem audioItem;
		switch (item.getGroupId())
		{
		case 1:
			// Setting a sound first needs write-settings access, then storage permission; the
			// ringtone, notification and alarm groups differ only in the request constant.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					ensureStoragePermission(SAVE_RINGTONE, nId);
				else
					requestWriteSettingsPermission(SAVE_RINGTONE, nId);
			}
			return true;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					ensureStoragePermission(SAVE_NOTIFICATION_SOUND, nId);
				else
					requestWriteSettingsPermission(SAVE_NOTIFICATION_SOUND, nId);
			}
			return true;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					ensureStoragePermission(SAVE_ALARM_SOUND, nId);
				else
					requestWriteSettingsPermission(SAVE_ALARM_SOUND, nId);
			}
			return true;
		// Share builds text with buildTrackTitle and falls back to the listening_to text with the
		// app name when the item has neither title nor URI.
		case 4:
			if (shareEnabled)
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(nId);
					if (audioItem != null)
					{
						String playingText = buildTrackTitle(audioItem);
						if (playingText.length() == 0)
						{
							String sAppName = AppInfo.getAppName(this, appIconId);
							playingText = this.getString(R.string.listening_to, sAppName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, playingText);
					}
					else
					{
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			return true;
		// Stores the item and opens the progress dialog; onPrepareDialog then starts the loader
		// for it.
		case 6:
			if (playlist != null)
			{
				audioItem = playlist.getItem(nId);
				if (audioItem != null)
				{
					gettingTrackInfo = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		// Download-then-play: a PLAY intent for the track is wrapped in a PendingIntent and handed
		// to the cache, which carries it with the download request; live streams and items that
		// cannot be cached are ignored.
		case 11:
			if (playlist != null)
			{
				audioItem = playlist.getItem(nId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
					int requestId = IdGenerator.next();
					Intent playIntent = new Intent("com.example.janetjacksonmadefornow.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					playIntent.putExtra("com.example.janetjacksonmadefornow.extra.TRACK_INDEX", nId);
					playIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYER_TYPE", 0);
					if (playlist != null)
					{
						playIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYLIST_MANAGER_PREFIX",
							Audio377549_PlaylistManager.getPrefix());
					String title = audioItem.title;
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.example.janetjacksonmadefornow.extra.TITLE", title);
					}
					// The PLAY intent also carries a pending load intent for this screen's
					// playlist file.
					intent = Audio377549_PlaylistManager.createLoadIntent(
							this,
							"Audio377549_playlist.json");
					playIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
					// Each PendingIntent gets its own request code from IdGenerator, so the play
					// and load intents, which target services, are not matched to each other or to
					// earlier ones.
					PendingIntent play = PendingIntent.getService(this, requestId, playIntent, 0);
					if (play != null)
					{
						// A bound cache service takes the request directly; otherwise a DOWNLOAD
						// command with the same URI and pending play intent starts it.
						if (cacheService != null)
						{
							cacheService.enqueueDownload(audioItem.uri, false, true, play);
						}
						else
						{
							intent = new Intent(
								"com.example.janetjacksonmadefornow.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class); 
							intent.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY", true);
							intent.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY_INTENT", play);
							startService(intent);
						}
						// This break leaves the switch and reaches the final return true.
						break;
					}
					Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;
		// Download only, with no play afterwards; again limited to cacheable items that are not
		// live streams.
		case 12:
			if (playlist != null)
			{
				audioItem = playlist.getItem(nId);
				if (audioItem != null)
				{
					if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri);
						}
						else
						{
							intent = new Intent(
								"com.example.janetjacksonmadefornow.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class); 
							intent.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.example.janetjacksonmadefornow.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service; without it the choice is consumed and
			// nothing happens.
			if (playlist != null && cacheService != null)
			{
				audioItem = playlist.getItem(nId);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
		// Deletes the cached copy, through the bound service when available or else through a
		// DELETE command.
		case 19:
			if (playlist != null)
			{
				audioItem = playlist.getItem(nId);
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						intent = new Intent(
							"com.example.janetjacksonmadefornow.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class); 
						intent.putExtra("com.example.janetjacksonmadefornow.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					return true;
				}
			}
			return true;
		case 14:
		case 15:
			// Both groups simply play the chosen track.
			playTrack(nId);
			break;
		case 16:
			// The do-while(false) acts as a breakable block; the pause is sent only when the
			// service holds this list and the chosen row is its current track.
			do
			{
				if (audioService == null || playlist == null)
					break;
				boolean bIsGlobalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				bIsGlobalPlaylist = bIsGlobalPlaylist && playlist.isCurrent(nId);
				if (!bIsGlobalPlaylist)
					break;
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent launchIntent = new Intent(audioService.getPauseAction(), null, Audio377549.this, audioService.getClass());
				startService(launchIntent);
			} while (false);
			return true;
		case 17:
			// Stop uses the same checks as pause: the service must hold this list and the row must
			// be the current track.
			do
			{
				if (audioService == null || playlist == null)
					break;
				boolean bIsGlobalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				bIsGlobalPlaylist = bIsGlobalPlaylist && playlist.isCurrent(nId);
				if (!bIsGlobalPlaylist)
					break;
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent launchIntent = new Intent(audioService.getStopAction(), null, Audio377549.this, audioService.getClass());
				startService(launchIntent);
			} while (false);
			return true;
		// Restart from the beginning: the current track is sought to 0, and the cache service's
		// saved progress for the track's URI is reset to 0 whether or not it is the current track.
		case 18:
			do
			{
				RecyclerView.Adapter adapter = null;			
				if (audioService != null && playlist != null)
				{
					boolean bIsGlobalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					bIsGlobalPlaylist = bIsGlobalPlaylist && playlist.isCurrent(nId);
					if (bIsGlobalPlaylist)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(nId), 0);
						adapter = recyclerView.getAdapter();
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(nId), 0);
						adapter = recyclerView.getAdapter();
					}
				}
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
					return true;
				}
			} while (false);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * Saves the first fully visible row (0 when none is fully visible) plus this list's playback
	 * state and current index to the per-activity store.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int nFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (nFirst == -1)
				nFirst = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", nFirst);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Hands the playlist to the audio service, keeping the service's current track
	 * when the service is already playing an equivalent playlist.
	 */
	private void attachPlaylist(
		Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareMerge();
				// An identical list needs no index matching; only the playback state is copied
				// below.
				if (!servicePlaylist.isIdenticalTo(this.playlist))
				{
					// A list that is not equivalent to the service's is not handed over at all.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Try to keep the same track as the service
					int track = servicePlaylist.getCurrentIndex();
					// Example: the service is on index 3 but item 3 of the new list is a different
					// track, say after reordering; the service's item is then searched for by
					// value, then by URI, and an unfound item leaves -1 so the index is not
					// changed.
					if (track == -1 || !AudioItem.areSame(newPlaylist.getItem(track), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							track = newPlaylist.indexOf(audioItem);
							if (track == -1)
							{
								// Try to find the item by URL
								track = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
							track = -1;
					}
					if (newPlaylist.isValidIndex(track))
						newPlaylist.setCurrentIndex(track);
				}
				// The new list takes the service's playback state so the service and the screen
				// agree after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	/**
	 * True only when the cache service is bound, the path is non-empty and the file the service
	 * maps it to exists; CacheSyncTask calls it from a background thread.
	 */
	private boolean isCachedFile(String sPath)
	{
		return cacheService != null && sPath != null && sPath.length() > 0 && new File(cacheService.getCachedPath(sPath)).exists();
	}
	/**
	 * Marks the track as current even without a service, then, if the adapter has the item and a
	 * service is known, hands the list over and sends PLAY with the index.
	 */
	private void playTrack(int nIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(nIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(nIndex);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent launchIntent = new Intent(audioService.getPlayAction(), null, Audio377549.this, audioService.getClass());
			launchIntent.putExtra("com.example.janetjacksonmadefornow.extra.TRACK_INDEX", nIndex);
			startService(launchIntent);
			// Clearing the cached view forces setTrackTitle to look the title view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// With no connection the same launch intent is used to bind; the connection
				// callback then refreshes the panel.
				bindService(launchIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		switch (v.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent launchIntent = new Intent(audioService.getPlayAction(), null, Audio377549.this, audioService.getClass());
				// Play resumes from the list's current index, or from index 0 when no list is
				// loaded.
				int nTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				launchIntent.putExtra("com.example.janetjacksonmadefornow.extra.TRACK_INDEX", nTrackIndex);
				launchIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYER_TYPE", 0);
				startService(launchIntent);
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// With the service on this list the service changes track; otherwise only this list's
		// current index moves and the rows are redrawn, with no playback started. Next works the
		// same way.
		case R.id.prev:
			if (isPlayingCurrentPlaylist())
			{
				Intent intent2 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist())
			{
				Intent intent2 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Toggles between sequential and shuffle, reading the current mode from preferences rather
		// than the list.
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Static, so these are shared by every instance of this screen.
	 */
	private static boolean sEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio377549_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		boolean bIsDetail = false;
		return bIsDetail;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(
		int nPrimary,
		int nBody)
	{
		// A primary of -1 means no toolbar color is available and the controls background is left
		// unchanged; the body color goes to applyColors, where -1 means use the theme.
		if (nPrimary != -1)
		{
			toolbarColor = nPrimary;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyColors(nBody);
	}
	/**
	 * Sets activeColor from the base color or from the toolbar theme, derives inactiveColor from
	 * it through the theme, then tints every playback control; shuffle and repeat start inactive.
	 */
	private void applyColors(int baseColor)
	{
		if (baseColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.wrap(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = baseColor;
		}
		// inactiveColor equals activeColor unless a toolbar theme exists to derive a dimmer value
		// from.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, toolbarTheme), activeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(activeColor);
		}
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	/**
	 * Inflates the controls stub before looking up any button, restores saved state, reads the
	 * auto-play track, and starts loading, expanding or directly building the list unless the
	 * manager is already busy.
	 */
	@Override
	public void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio377549_activity_title);
		{
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null)
			{
				stub.setLayoutResource(R.layout.music_controls);
				// With NO_ID the inflated layout keeps its own root ID, which is what later
				// findViewById calls look up.
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null)
					stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appIconId == -1)
			appIconId = AppInfo.getAppIconId(this);
		boolean bShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Either a showing info dialog or a saved pending info item counts as track info being
			// open, which later stops the cache age from expiring the list.
			showingTrackInfo = bShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				bShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		pendingAutoPlay = false;
		// While the manager is loading or expanding no second request is sent; the receivers
		// registered in onStart pick up its reply.
		if (!Audio377549_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio377549_track_types, R.array.Audio377549_track_files);
			if (playlistExpandable)
			{
				// Load the playlist
				boolean bExpireCache = !showingTrackInfo && !bShowingTrackInfo;
				needRefreshAction = true;
				// The maximum age is one day, 86,400,000 milliseconds, on a normal start, and 0
				// when the info dialog was open.
				long duration = bExpireCache ? TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS) : 0;
				loadPlaylist(duration);
			}
			else
			{
				// A non-expandable list is built synchronously from the resource arrays with no
				// service round trip.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio377549/playlist_844571_681005_377549";
				Playlist.PlaylistExpander loaded = pe.fromResources(this, R.array.Audio377549_track_files, R.array.Audio377549_track_titles, R.array.Audio377549_track_descriptions, R.array.Audio377549_track_types);
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClass = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is recomputed here, since
			// there is no saved state to restore it from.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio377549_track_types, R.array.Audio377549_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio377549_PlaylistManager.isExpanding(this))
			{
				startProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 selects the theme-derived colors until onToolbarSwatchReady supplies a body color.
		applyColors(-1);
	}
	/**
	 * When returning to the screen, an expandable list is refreshed according to the manager's
	 * saved status: an expanded list is expanded again and a saved one reloaded with a one-day
	 * maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio377549_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long duration = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
				loadPlaylist(duration);
			}
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause so refreshPlaylistView can restore it.
		saveListState();
		inConfigChange = false;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the recreation caused by a configuration change until the next onPause.
		inConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Publishes the current list through the manager's static slot before starting the SAVE
	 * action, which writes to the same file name loadPlaylist reads.
	 */
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent(
				"com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.action.SAVE",
			null,
			this,
			Audio377549_PlaylistManager.class);
		saveIntent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", "Audio377549_playlist.json");
		Audio377549_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	/**
	 * Share is forced into the action bar when shareInOptions is set; the refresh item is kept
	 * only when needed, and a progress request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInOptions)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}
	/**
	 * Binds the audio service with a START action, starts and binds the cache service, and
	 * registers the four local receivers; the null checks keep each registration to once per
	 * start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.example.janetjacksonmadefornow.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.example.janetjacksonmadefornow.extra.PLAYER_TYPE", 0);
			bindService(
					serviceIntent,
					serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("com.example.janetjacksonmadefornow.AudioCache.action.START", null, this, AudioCacheService.class);
			// Started as well as bound, so that it outlives this screen while downloads run.
			startService(cacheIntent);
			// bindService returns whether the bind was accepted, so cacheBound is true from here
			// and is confirmed again on connection.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.janetjacksonmadefornow.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.janetjacksonmadefornow.broadcast.STATE_CHANGED");
			filter.addAction("com.example.janetjacksonmadefornow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.janetjacksonmadefornow.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.janetjacksonmadefornow.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.janetjacksonmadefornow.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.janetjacksonmadefornow.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.janetjacksonmadefornow.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The panel is drawn now, in its idle form if the service has not connected yet.
		refreshPlaybackUi();
	}
	/**
	 * Reverses onStart: saves the list unless the manager is already saving or expanding, cancels
	 * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		boolean bSaveList = playlistExpandable &&
				!Audio377549_PlaylistManager.isSavingOrExpanding(this);
		if (bSaveList)
		{
			savePlaylistFile();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still pending counts too, so a connection requested in onStart or playTrack is
		// always released.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}
	/**
	 * Saves the track info dialog state, the last failed address, the menu flags and the title
	 * text, which onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live only while the info dialog is open; otherwise no value is
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bSuccess = true;
		switch (item.getItemId())
		{
		// The repeat choices need a loaded list; without one the item goes to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				bSuccess = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				bSuccess = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				bSuccess = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			bSuccess = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			bSuccess = false;
			break;
		// Scrolls to the service's current index, but only when the service holds this list and is
		// not stopped.
		case R.id.goto_current_track:
			if (isPlayingCurrentPlaylist() && !audioService.isStopped())
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
			else
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			String nowPlayingText = "";
			// Share text prefers the service's now-playing text (skipping the placeholder) plus
			// the URI of a web item, then this list's current item, then the app name.
			if (audioService != null && audioService.hasTrack())
			{
				String sNowPlaying = audioService.getNowPlayingText();
				if (sNowPlaying != null && sNowPlaying.length() > 0 && !sNowPlaying.equals(getString(R.string.no_track)))
				{
					nowPlayingText = this.getString(R.string.listening_to, sNowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isWebUrl())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlayingText = buildTrackTitle(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0)
			{
				String sAppName = AppInfo.getAppName(this, appIconId);
				nowPlayingText = this.getString(R.string.listening_to, sAppName);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			break;
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt so the refreshed list
			// reopens at the same row.
			saveListState();
			expandPlaylist();
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			bSuccess = false;
			break;
		}
		if (!bSuccess)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		return bSuccess;
	}
	/**
	 * Checks the radio item matching each saved mode each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null)
			{
				boolean bSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem checkItem = submenu.findItem(bSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int nModeItem = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					nModeItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					nModeItem = R.id.repeat_mode_all;
					break;
				default:
					break;
				}				
				MenuItem checkItem = submenu.findItem(nModeItem);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the manager to load the playlist file no older than the given age; the answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(
		long lMaxCacheDuration)
	{
		Intent intent = new Intent(
			"com.example.janetjacksonmadefornow.Audio377549.PlaylistManager.action.LOAD",
			null,
			this,
			Audio377549_PlaylistManager.class);
		intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.FILENAME", "Audio377549_playlist.json");
		intent.putExtra("com.example.janetjacksonmadefornow.PlaylistManager.extra.MAX_AGE_MILLISECS", lMaxCacheDuration);
		startService(intent);
	}
	/**
	 * Expands the refresh item's action view; if the menu is not built yet the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startProgress()
	{
		boolean bHandled = false;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			bHandled = true;
		}
		if (bHandled)
			startProgressWhenReady = false;
		else
			startProgressWhenReady = true;
	}
	private void stopProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}
	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		int resource;
		
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			resource = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resource = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resource);
	}
	/**
	 * Rejects the request with a toast when storage is not mounted, no list is loaded, the index
	 * is invalid, the item is a live stream, or a ringtone is asked for on a device without a
	 * phone; otherwise SetRingtoneService receives the item, the list folder and the type.
	 */
	private void setRingtone(
		int nTrackIndex,
		int type)
	{
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex(nTrackIndex))
			audioItem = playlist.getItem(nTrackIndex);
		if (audioItem != null)
		{
			if (audioItem.type.isLiveStream())
			{
				Toast.makeText(
						this,
						this.getString(R.string.unable_to_set_live_stream, getTypeName(type)),
						Toast.LENGTH_LONG).show();
				return;
			}
			// Only ringtones are blocked on devices without phone service; notification and alarm
			// sounds still go through.
			if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
			ringtoneIntent.putExtra("com.example.janetjacksonmadefornow.SetRingtoneService.AUDIO_ITEM", audioItem);
			ringtoneIntent.putExtra("com.example.janetjacksonmadefornow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			ringtoneIntent.putExtra("com.example.janetjacksonmadefornow.SetRingtoneService.RINGTONE_TYPE", type);
			startService(ringtoneIntent);
		}
		else
		{
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Title first, then the album, artist and year that are present in parentheses, then the link.
	 * For example, "Song", "Live" and "Band" give "Song (Live, Band)". Without a title the URI
	 * alone is used. The result is wrapped in listening_to, and is empty with neither.
	 */
	private String buildTrackTitle(
		AudioItem audioItem)
	{
		String s = "";
		String name;
		if (audioItem != null && ((name = audioItem.title) != null) && name.length() > 0)
		{
			String sAlbum = audioItem.album;
			String sArtist = audioItem.artist;
			String sYear = audioItem.year;
			boolean bHasAlbum = sAlbum != null && sAlbum.length() > 0;
			boolean bHasArtist = sArtist != null && sArtist.length() > 0;
			boolean bHasYear = sYear != null && sYear.length() > 0;
			if (bHasAlbum || bHasArtist || bHasYear)
			{
				name += " (";
				if (bHasAlbum)
				{
					name += sAlbum;
					if (bHasArtist)
						name += ", " + sArtist;
					if (bHasYear)
						name += ", " + sYear;
				}
				else if (bHasArtist)
				{
					name += sArtist;
					if (bHasYear)
						name += ", " + sYear;
				}
				else if (bHasYear)
					name += sYear;
				name += ")";
			}
			// A web URI is appended after a space to the title part.
			if (audioItem.isWebUrl())
			{
				if (name.length() > 0)
					name += " ";
				name += audioItem.uri;
			}
			s = name;
		}
		else if (audioItem != null && ((name = audioItem.uri) != null) && name.length() > 0)
			s = audioItem.uri;

		// Example: title "Song", album "Live", artist "Band" and no year give "Song (Live, Band)"
		// before the wrapping.
		return (s.length() == 0) ? "" : getString(R.string.listening_to, s);
	}


	/**
	 * Fills in the track info dialog, or starts loading the track info for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(
		int id,
		Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		default:
			return;
		// The info dialog only needs its text refreshed, done after the switch.
		case DIALOG_TRACK_INFO:
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// The local copy keeps the item for the helpers after the field is cleared.
			final AudioItem gettingTrackInfo = this.gettingTrackInfo;
			if (gettingTrackInfo != null)
			{
				// Live streams fetch stream metadata unless the address matches lastBadHtml; a
				// matching address skips the fetch and shows the info runnable directly.
				if (gettingTrackInfo.type.isLiveStream())
				{
					if (differsFromLastBad(gettingTrackInfo.uri))
					{
						this.gettingTrackInfo = gettingTrackInfo;
						MetadataLoadTask metadataTask = new MetadataLoadTask(new Audio377549MetadataListener(this, gettingTrackInfo));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{gettingTrackInfo.uri});
						return;
					}
					else
					{
						handler.post(new Audio377549ShowInfoRunnable(this, gettingTrackInfo));
					}
				}
				else
				{
					this.gettingTrackInfo = gettingTrackInfo;
					TrackInfoListener callback = new Audio377549TrackInfoListener(this, gettingTrackInfo);
					// Asset tracks are opened from the APK assets, prefixed with the list folder
					// when it is set: folder "audio" and URI "a.mp3" open "audio/a.mp3".
					if (gettingTrackInfo.isAsset())
					{
						AssetInfoTask pageTask = new AssetInfoTask(callback);
						trackInfoTask = pageTask;
						try
						{   
							String trackFile = gettingTrackInfo.uri;
							String audioBase = playlist.folder;
							if (audioBase == null || "".equals(audioBase))
							{
								trackFile = gettingTrackInfo.uri;
							}
							else
							{
								trackFile = audioBase + "/" + trackFile;
							}
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor; the handler clears the task and the item and posts the
							// error runnable.
							AssetFileDescriptor assetDescriptor = getAssets().openFd(trackFile);
							pageTask.execute(new AssetFileDescriptor[]{assetDescriptor});
						}
						catch (IOException ioex)
						{
							ioex.printStackTrace();
							trackInfoTask = null;		
							this.gettingTrackInfo = null;
							if (handler != null)
								handler.post(new Audio377549ErrorRunnable(this));
						}
						return;
					}
					else
					{
						// Any other track is read from its URI.
						TrackInfoTask pageTask = new TrackInfoTask(callback);
						trackInfoTask = pageTask;
						pageTask.execute(new String[]{gettingTrackInfo.uri});
					}
				}
			}
			else
			{
				// With no item to load, removal of the progress dialog is posted so it happens
				// after this prepare call has returned.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
			}
			return;
		}
		updateTrackInfoText();
	}
	/**
	 * Fills the info dialog: the title falls back to track_has_no_title, and each of the artist,
	 * album, year, stream status and description sections shows its heading, divider and text only
	 * when its text is non-empty.
	 */
	void updateTrackInfoText()
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			String sTitle = trackInfoTitle;
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				String title = (sTitle != null && sTitle.length() > 0) ? sTitle : getString(R.string.track_has_no_title);
				titleText.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						final ScrollView finScrollView = scrollView;
						// The saved scroll offset is applied in a posted runnable, after layout
						// has measured the description.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								finScrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Builds the two managed dialogs: the info dialog clears showingTrackInfo when closed by OK or
	 * cancelled, and cancelling the progress dialog cancels the loader.
	 */
	@Override
	protected Dialog onCreateDialog(
		int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater li = LayoutInflater.from(this);
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(
					DialogInterface dialog,
					int which)
				{
					showingTrackInfo = false;
				}
			};
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					dismissListener)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(
						DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();

		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(
					DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						// removeDialog discards the managed dialog so the next showDialog builds a
						// fresh one through onCreateDialog.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onDestroy()
	{
		// Cancels any running loader so its callback cannot reach this destroyed screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Below API level 23 write access needs no runtime grant and is always true.
	 */
	private boolean canWriteSettings()
	{
		boolean bCanWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			bCanWriteSettings = Settings.System.canWrite(this);
		}
		return bCanWriteSettings;
	}
	/**
	 * Called from loader callbacks: clears the task references at once, then does all dialog work
	 * on the main thread by posting to the handler.
	 */
	void showTrackInfo(
		final AudioItem audioItem,
		final StreamMetadata result)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Order matters: the progress dialog goes first, the text fields are filled
					// before the info dialog is shown, and the scroll offset is reset so a new
					// track opens at the top.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(audioItem.uri);
				}
			});
	}
	void resetTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
	}
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}
	private void applyTrackInfo(AudioItem audioItem, StreamMetadata result)
	{
		// The empty-metadata case is detected by reference comparison with StreamMetadata.empty(),
		// which MetadataCallback passes in.
		if (result != null && result != StreamMetadata.empty())
		{
			String sLineSeparator = System.getProperty("line.separator");
			String name = audioItem.title;
			String trackName = result.getStreamTitle();
			if (trackName.length() > 0)
			{
				// The stream's current title is placed two line separators below the item title.
				name += sLineSeparator + sLineSeparator + trackName;
			}
			trackInfoTitle = name;
			// A status of 0 shows the offline text and any other value the online text, followed
			// by the listener counts and bitrate, one per line.
			String sShoutcast = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + sLineSeparator;
			sShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sLineSeparator;
			sShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + sLineSeparator;
			sShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + sLineSeparator;
			sShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
			trackInfoShoutcast = sShoutcast;
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so the dialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	// Brings the cache state of each playlist item in line with the cache service and the player.
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the activity's list and services from
		 * the background thread.
		 */
		Audio377549 activity;
		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			boolean bChanged = false;
			// Without a list or a bound cache service there is nothing to sync, and the result is
			// "no change".
			if (activity.playlist == null || activity.cacheService == null)
			{
				return new Boolean(bChanged);
			}
			boolean bCachingOn = CacheSettings.isCachingEnabled();
			boolean bQueuingOn = CacheSettings.isResumeDownloadEnabled();
			if (activity.audioService != null)
			{
				boolean bIsPlayingMyPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service holds a different list, AudioItem.none() is used as the current
				// track so that no item here matches it.
				AudioItem currentTrack = bIsPlayingMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
				int size = activity.playlist.size();
				for (int nIndex = 0; nIndex < size && !isCancelled(); ++nIndex)
				{
					AudioItem audioItem = activity.playlist.getItem(nIndex);
					if (audioItem == null)
						continue;
					String sUrl = audioItem.uri;
					boolean bIsCurrentTrack = audioItem.matchesTrack(currentTrack);
					if (activity.cacheService.isAvailable(sUrl))
					{
						CacheItem ci = activity.cacheService.getCacheItem(sUrl);
						boolean bDeleteInCache = false;
						// A completed entry whose file is gone, or any completed entry while
						// caching is off, is marked incomplete.
						if (ci.cached)
						{
							bDeleteInCache = !bCachingOn;
							bDeleteInCache = bDeleteInCache || !(activity.isCachedFile(ci.fileName));
							if (bDeleteInCache)
							{
								activity.cacheService.setComplete(sUrl, false);
								bChanged = true;
							}
						}
						else if (ci.status == CacheItem.CacheStatus.DOWNLOADED)
						{
							bDeleteInCache = !bCachingOn;
							bDeleteInCache = bDeleteInCache || !(activity.isCachedFile(ci.fileName));
							if (bDeleteInCache)
								activity.cacheService.setStatus(sUrl, CacheItem.CacheStatus.NONE);
							else
								activity.cacheService.setComplete(sUrl, true);
							bChanged = true;
						}
						CacheItem.CacheStatus status = ci.status;
						// Queued downloads resume only when resuming downloads is enabled, and
						// never for live streams or items that cannot be cached.
						if (bQueuingOn && status == CacheItem.CacheStatus.QUEUED)
						{
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
								activity.cacheService.downloadFile(audioItem.uri);
						}
						else if (status == CacheItem.CacheStatus.PLAYING ||
							status == CacheItem.CacheStatus.STREAMING)
						{
							// A playing or streaming mark on anything but the service's current
							// track of this list is stale and becomes STOPPED.
							if (!bIsPlayingMyPlaylist || !bIsCurrentTrack)
							{
								activity.cacheService.setStatus(sUrl, CacheItem.CacheStatus.STOPPED);
								bChanged = true;
							}
						}
					}
					// The current track gets its live state: STREAMING or PLAYING while playing,
					// PAUSED while paused; a stopped player leaves its mark unchanged.
					if (bIsPlayingMyPlaylist && bIsCurrentTrack)
					{
						CacheItem.CacheStatus mediaState;
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								mediaState = CacheItem.CacheStatus.STREAMING;
							else
								mediaState = CacheItem.CacheStatus.PLAYING;
						}
						else if (activity.audioService.isPaused())
						{
							mediaState = CacheItem.CacheStatus.PAUSED;
						}
						else
							continue;
						activity.cacheService.setStatus(sUrl, mediaState);
						bChanged = true;
					}
				}
			}
			else
			{
				// Nothing is playing.  Just remove old cached files that have expired or otherwise been deleted.
				int size = activity.playlist.size();
				for (int nIndex = 0; nIndex < size && !isCancelled(); ++nIndex)
				{
					AudioItem audioItem = activity.playlist.getItem(nIndex);
					if (audioItem == null)
						continue;
					String sUrl = audioItem.uri;
					boolean bIscached = false;
					// Same completion checks as the branch above, without any queue or playback
					// marks.
					if (activity.cacheService.isAvailable(sUrl))
					{
						CacheItem ci = activity.cacheService.getCacheItem(sUrl);
						if (ci.cached)
						{
							bIscached = bCachingOn;
							bIscached = bIscached && activity.isCachedFile(ci.fileName);
							if (!bIscached)
							{
								activity.cacheService.setComplete(sUrl, false);
								bChanged = true;
							}
						}
						else if (ci.status == CacheItem.CacheStatus.DOWNLOADED)
						{
							bIscached = bCachingOn;
							bIscached = bIscached && activity.isCachedFile(ci.fileName);
							if (!bIscached)
								activity.cacheService.setStatus(sUrl, CacheItem.CacheStatus.NONE);
							else
								activity.cacheService.setComplete(sUrl, true);
							bChanged = true;
						}
					}
				}
			}
			return new Boolean(bChanged);
		}
		/**
		 * Runs on the main thread; rows are redrawn only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean bChanged = (Boolean)result;
			if (!isCancelled() && bChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled()
		{
		}
	}
	/**
	 * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
	 */
	@Override
	public final void onItemClick(
		int position)
	{
		if (position < 0)
			return;
		playTrack(position);
	}
	/**
	 * Builds the long-press menu using the position as every item's ID and the same group numbers
	 * onContextItemSelected dispatches on; the ringtone entry appears only on phone devices.
	 */
	@Override
	public final void onCreateItemContextMenu(
		ContextMenu menu,
		int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			int groupId = 6;
			menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhoneDevice())
		{
			int groupId = 1;
			menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			int groupId = 2;
			menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			int groupId = 3;
			menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			int groupId = 4;
			menu.add(groupId, position, 0, R.string.audio_context_menu_share);
		}
	}
	/**
	 * False for a null address, so a missing URI never starts a metadata fetch.
	 */
	private boolean differsFromLastBad(
		String sAddress)
	{
		boolean bDiffers = sAddress != null && !sAddress.equals(lastBadHtml);
		return bDiffers;
	}
	/**
	 * Loader for the open info request; cancelled when the progress dialog is cancelled or the
	 * screen is destroyed.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Scroll offset of the info dialog's description, saved across recreation and reset to 0 for
	 * each new track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True while the info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is pending and restored
	 * from saved state.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Volatile, so a value written by a loader callback on any thread is visible to the next
	 * differsFromLastBad check.
	 */
	volatile String lastBadHtml;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Metadata listener that shows the stream info when it arrives; on failure with status -3 or
	 * -1 it records the html argument as lastBadHtml.
	 */
	public class TrackInfoCallback
		implements MetadataLoadTask.DownloadListener
	{
		AudioItem audioItem;
		public TrackInfoCallback(
			AudioItem item)
		{
			audioItem = item;
		}
		@Override
		public void onMetadataLoaded(
			StreamMetadata result)
		{
			showTrackInfo(audioItem, result);
		}
		@Override
		public void onDownloadFailed(
			String html,
			int status)
		{
			if (status == -3 || status == -1)
				lastBadHtml = html;
		}
	}
	/**
	 * Track info listener that ignores the loaded TrackInfo and shows the item with empty
	 * metadata, so the dialog shows the item's title and description only.
	 */
	public class MetadataCallback
		implements TrackInfoListener
	{
		AudioItem audioItem;
		public MetadataCallback(
			AudioItem item)
		{
			audioItem = item;
		}
		@Override
		public void onTrackInfoLoaded(
			TrackInfo result)
		{
			showTrackInfo(audioItem, StreamMetadata.empty());
		}
	}
}
