/*
 * Owns one MediaPlayer at a time and drives it from start commands and from the player's prepared,
 * completion and error callbacks. A PLAY that names a playlist other than the current one is
 * parked until that list arrives through setPlaylist or the static onPlaylistLoaded hook. Each
 * track start picks its source from the bundled assets, a completed download in the shared cache
 * map, or the URI itself, then prepares asynchronously. Every state change updates the foreground
 * notification and the playlist's own state, and is broadcast locally along with track and text
 * changes.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it, hand it their playlist
 * and send start commands; it reports back with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.example.janetjacksonmadefornow.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int MAX_RETRIES = 3;

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, for the managers' static hooks. */
    private static volatile AudioService running;

    /** Retries after a playback error; the screens reset it to 0 before each command. */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem track;
    // The playlist that track was started from.
    private Playlist trackList;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String nowPlayingText = "";
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume;
    private int playerType;
    // A PLAY that waits for its playlist to be loaded.
    private String waitingPlaylistId;
    private int waitingIndex;
    private String waitingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        // Any command, not only a new PLAY, drops a pending PLAY, so a later STOP or PAUSE cancels
        // it.
        this.waitingPlaylistId = null;
        if (getPlayAction().equals(action)) {
            this.playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            String title = intent.getStringExtra(PREFIX + "extra.TITLE");
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A PLAY without a playlist id always plays on the current list.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                // Keep the request until onPlaylistLoaded brings the list.
                this.waitingPlaylistId = playlistId;
                this.waitingIndex = index;
                this.waitingTitle = title;
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                // Without a load intent the request still waits for a list handed over later; a
                // cancelled intent drops the wait.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        this.waitingPlaylistId = null;
                    }
                }
            } else {
                play(index, title);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored unless a track is playing, so a Preparing track keeps preparing.
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Both moves start the new current item with no title override, so its own title is
            // shown.
            if (this.playlist != null && this.playlist.previous()) {
                startTrack(this.playlist.getCurrentItem(), null);
            }
        } else if (getNextAction().equals(action)) {
            if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(this.playlist.getCurrentItem(), null);
            }
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    /** Called on a manager thread when a playlist has been loaded. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper runs the check and setPlaylist on the thread where the
        // service's callbacks run. running is read inside run, so a service destroyed in the
        // meantime is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && service.isWaitingFor(loaded)) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called on a manager thread when a playlist has been expanded. The screens merge the expanded list themselves; a
     * PLAY that waits for this list is served, as for a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** True when a PLAY waits for this list. */
    private boolean isWaitingFor(Playlist list) {
        return list != null && this.waitingPlaylistId != null && this.waitingPlaylistId.equals(list.id);
    }

    private void play(int index, String title) {
        // No current playlist, or a null from getItem, leaves everything unchanged.
        AudioItem item = (this.playlist != null) ? this.playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        this.playlist.setCurrentIndex(index);
        // The paused player resumes only for the same track of the same list; anything else,
        // including a Stopped or Preparing state, restarts from scratch.
        if (this.state == PlaybackState.Paused && this.playlist.isSamePlaylist(this.trackList)
                && AudioItem.areSame(this.track, item)) {
            this.player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(item, title);
        }
    }

    private void startTrack(AudioItem item, String title) {
        releasePlayer();
        // Compared by reference, so a retry of the same item sends no TRACK_CHANGED.
        if (item != this.track) {
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        }
        this.track = item;
        this.trackList = this.playlist;
        // A title from the PLAY request shows until onPrepared replaces it with the track's own
        // title.
        setNowPlayingText((title != null) ? title : item.title);
        this.player = new MediaPlayer();
        this.player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        this.streaming = false;
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(this.playlist.folder + "/" + item.uri);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            } else if (item.type == AudioItem.TrackType.FILE && cacheMap != null && cacheMap.isInCache(item.uri)) {
                this.player.setDataSource(cacheMap.getCachedPath(item.uri));
            } else {
                // streaming is true only for an http or https URI, not for a local path.
                this.streaming = item.isWebUrl();
                this.player.setDataSource(item.uri);
            }
            this.player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            // A source that cannot be opened goes through the same retry path as a player error.
            onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        releasePlayer();
        this.track = null;
        this.streaming = false;
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no screen is still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        setNowPlayingText(this.track.title);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // isAvailable rather than isInCache, so a saved position is used even when the file is not
        // complete; the seek comes before start, so playback begins there.
        if (this.autoResume && cacheMap != null && cacheMap.isAvailable(this.track.uri)) {
            mp.seekTo(cacheMap.getItem(this.track.uri).progress);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Resetting to 0 gives the next track all of its retries.
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            this.retryCount = 0;
            startTrack(this.playlist.getCurrentItem(), null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES 3 and retryCount 0, three errors restart the same track with counts 1,
        // 2 and 3; the fourth error stops playback and broadcasts ERROR with what/extra in the
        // message.
        if (this.retryCount < MAX_RETRIES) {
            this.retryCount++;
            startTrack(this.track, null);
        } else {
            stop();
            Intent intent = new Intent(PREFIX + "broadcast.ERROR");
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Playback error " + what + "/" + extra);
            send(intent);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playbackState = newState;
        }
        // The service is foreground only while preparing or playing; pausing or stopping removes
        // the notification.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // This is the player type from the most recent PLAY, or 0 if none has been received.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", this.playerType);
        send(intent);
    }

    private void setNowPlayingText(String text) {
        if (text == null) {
            text = "";
        }
        // Null counts as "", and only a real change is broadcast.
        if (!text.equals(this.nowPlayingText)) {
            this.nowPlayingText = text;
            Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
            send(intent);
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.nowPlayingText);
        if (this.playlist != null && this.playlist.ownerClass != null) {
            // Tapping the notification reopens the playlist's owner screen with fromNotification
            // set; without an owner the notification has no tap action.
            Intent open = new Intent().setClassName(this, this.playlist.ownerClass);
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        return builder.build();
    }

    private void send(Intent intent) {
        // A receiver's filter must include CATEGORY_DEFAULT, because a filter matches only when it
        // lists every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    /** A PLAY that waits for this list is served, as when its list has been loaded. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Serves a PLAY pending for this list; any other list simply replaces the current one.
        if (this.isWaitingFor(playlist)) {
            this.waitingPlaylistId = null;
            play(this.waitingIndex, this.waitingTitle);
        }
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public AudioItem getCurrentItem() {
        return this.track;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public boolean hasTrack() {
        // True only between onPrepared and the next release of the player.
        return this.prepared;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void seekTo(int ms) {
        // Ignored until the player is prepared, so POSITION_CHANGED goes out only for a seek the
        // player received.
        if (this.prepared) {
            this.player.seekTo(ms);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            send(intent);
        }
    }

    public int getPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // The mode is copied only to the current playlist; a list set later does not get it from
        // here.
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
