/*
 * Drives the app's screens and AudioService end to end under Robolectric. Each test opens a
 * screen, acts through a click, a menu item or an intent, settles Host so queued start intents
 * reach the service, and then checks both the service's state and the views. setUp gives every
 * test fresh service instances and tracks 200 s long, so nothing ends unless a test shortens them.
 * idle moves the main looper's clock instead of waiting, which is how positions advance, tracks
 * finish and the time label blinks.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PREFIX = Host.PREFIX;
    private AudioService service;

    @Before
    public void setUp() {
        Host.install();
        // 200_000 ms is the 3:20 that timesAndSeekBarFollowThePlayer reads back as the total time.
        media(new ShadowMediaPlayer.MediaInfo(200_000, 0));
        // This is the instance Host binds and delivers to, so the assertions see the object the
        // screens talk to.
        service = Host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Puts null under the name aFileTrackPlaysFromItsCompleteCacheFileElseFromItsUrl fills, so
        // its map does not carry over into later tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void rowTapPlaysTheTrackAndGoesForeground() {
        Audio377525 screen = open(Audio377525.class, null);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The tap only queues a start intent; nothing plays until settle delivers it.
        Host.settle(2000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Sine 494 Hz", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // A foreground notification exists only if the service called startForeground while
        // starting playback.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playButtonPlaysTheCurrentRow() {
        Audio377549 screen = open(Audio377549.class, null);
        screen.findViewById(R.id.play).performClick();
        Host.settle(2000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Sine 659 Hz", text(screen, R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRow() {
        Audio377556 screen = open(Audio377556.class, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
        // No settle is needed here because open already settles for up to 2000 ms after setup.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Sine 880 Hz", text(screen, R.id.track_title));
    }

    @Test
    public void contextPlayThenPauseAndStopOnlyOnTheCurrentRow() {
        Audio377540 screen = open(Audio377540.class, null);
        // The item id is the row and the group picks the action. The assertions below expect that
        // group 16 on row 0 leaves playback alone while row 1 is current, and that it pauses once
        // row 1 is given.
        screen.onContextItemSelected(menuItem(14, 1));
        Host.settle(2000);
        assertEquals("Sine 587 Hz", text(screen, R.id.track_title));
        screen.onContextItemSelected(menuItem(16, 0));
        Host.settle(1000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        screen.onContextItemSelected(menuItem(16, 1));
        Host.settle(1000);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // Group 15 on row 0 switches playback to that row, which is why the title becomes 523 Hz.
        screen.onContextItemSelected(menuItem(15, 0));
        Host.settle(1000);
        assertEquals("Sine 523 Hz", text(screen, R.id.track_title));
        screen.onContextItemSelected(menuItem(17, 0));
        Host.settle(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void pauseButtonPausesAndPlayResumesWhereItWas() {
        Audio377525 screen = open(Audio377525.class, null);
        screen.findViewById(R.id.play).performClick();
        Host.settle(2000);
        // Moving the clock by 2000 ms lets the player advance, so the paused position is at least
        // 2000.
        idle(2000);
        screen.findViewById(R.id.pause).performClick();
        Host.settle(1000);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int paused = service.getPosition();
        assertTrue(paused >= 2000);
        screen.findViewById(R.id.play).performClick();
        Host.settle(1000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The position after resuming is never below the paused one, which shows play resumed
        // rather than restarted at 0.
        assertTrue(service.getPosition() >= paused);
    }

    @Test
    public void menuStopStopsAndClearsTheTitle() {
        Audio377549 screen = open(Audio377549.class, null);
        screen.findViewById(R.id.play).performClick();
        Host.settle(2000);
        // A RoboMenuItem with the stop id stands in for the options menu selection.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.settle(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPrevGoThroughTheServiceThatHoldsThisList() {
        Audio377540 screen = open(Audio377540.class, null);
        screen.findViewById(R.id.play).performClick();
        Host.settle(2000);
        screen.findViewById(R.id.next).performClick();
        Host.settle(2000);
        // Checks the service's current item as well as the label, so a label moved without the
        // service does not pass.
        assertEquals("Sine 587 Hz", service.getCurrentItem().title);
        assertEquals("Sine 587 Hz", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        Host.settle(2000);
        assertEquals("Sine 523 Hz", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void nextOnlyMovesTheCursorWhileTheServicePlaysAnotherList() {
        // The first screen's list becomes the service's list, playing 440 Hz.
        open(Audio377525.class, null).findViewById(R.id.play).performClick();
        Host.settle(2000);
        Audio377556 other = open(Audio377556.class, null);
        // This screen's list is not the one the service holds, so next moves only this screen's
        // cursor from row 0 to row 1. The service keeps 440 Hz and this screen shows no_track.
        other.findViewById(R.id.next).performClick();
        Host.settle(1000);
        assertEquals("Sine 440 Hz", service.getCurrentItem().title);
        assertEquals(other.getString(R.string.no_track), text(other, R.id.track_title));
        // Play now starts the row the cursor reached, row 1, which is the 880 Hz seen in
        // autoPlayTrackExtraPlaysThatRow.
        other.findViewById(R.id.play).performClick();
        Host.settle(2000);
        assertEquals("Sine 880 Hz", service.getCurrentItem().title);
    }

    @Test
    public void aLaunchRowPastTheEndLeavesPrevAtRestAndNextPlaysTheFirstRow() {
        // Row 7 is past the end, so nothing plays. prev then stays stopped, and next starts row 0,
        // 784 Hz.
        Audio377556 screen = open(Audio377556.class, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 7));
        screen.findViewById(R.id.prev).performClick();
        Host.settle(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        screen.findViewById(R.id.next).performClick();
        Host.settle(2000);
        assertEquals("Sine 784 Hz", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aRowTapPlaysThisListsTrackRatherThanResumingAnotherListsPausedTrack() {
        Audio377525 first = open(Audio377525.class, null);
        first.findViewById(R.id.play).performClick();
        Host.settle(2000);
        first.findViewById(R.id.pause).performClick();
        Host.settle(1000);
        Audio377549 other = open(Audio377549.class, null);
        ((RecyclerView) other.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Host.settle(2000);
        assertEquals("Sine 659 Hz", service.getCurrentItem().title);
        assertEquals("Sine 659 Hz", text(other, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        Audio377549 screen = open(Audio377549.class, null);
        screen.findViewById(R.id.play).performClick();
        Host.settle(2000);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 65_000 ms shows as
        // 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65_000, true);
        Host.settle(1000);
        assertEquals(65_000, service.getPosition());
        assertEquals(65_000, seekBar.getProgress());
        assertEquals("1:05", text(screen, R.id.time_current));
    }

    @Test
    public void timesAndSeekBarFollowThePlayer() {
        Audio377556 screen = open(Audio377556.class, null);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Host.settle(2000);
        // After 3500 ms the label reads 0:03 because whole seconds are shown, as 999 giving 0:00
        // below also shows. The bar's maximum is the 200_000 ms length.
        idle(3500);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals("3:20", text(screen, R.id.time_total));
        assertEquals("0:03", text(screen, R.id.time_current));
        assertEquals(200_000, seekBar.getMax());
        // Progress may lag the service's position, so it is checked against a range and not for
        // equality.
        assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= service.getPosition());
    }

    @Test
    public void currentTimeBlinksOnlyWhilePaused() {
        Audio377556 screen = open(Audio377556.class, null);
        View time = screen.findViewById(R.id.time_current);
        screen.findViewById(R.id.play).performClick();
        Host.settle(2000);
        // View.VISIBLE is 0 and View.INVISIBLE is 4, so "[0, 4]" means the label toggled while
        // paused.
        assertEquals("[0]", visibilities(time));
        screen.findViewById(R.id.pause).performClick();
        Host.settle(1000);
        assertEquals("[0, 4]", visibilities(time));
        screen.findViewById(R.id.play).performClick();
        Host.settle(1000);
        assertEquals("[0]", visibilities(time));
    }

    /** The visibilities the view shows during 1.5 s, sampled every 100 ms. */
    private static String visibilities(View view) {
        // A sorted set gives a string that does not depend on when the blink toggles or how often.
        java.util.Set<Integer> seen = new java.util.TreeSet<>();
        // 15 samples of 100 ms each cover 1.5 s.
        for (int i = 0; i < 15; i++) {
            idle(100);
            seen.add(view.getVisibility());
        }
        return seen.toString();
    }

    @Test
    public void endOfTrackAdvancesAsTheRepeatModeSays() {
        // One-second tracks let idle(1000) reach each track's end.
        media(new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio377525 screen = open(Audio377525.class, null);
        screen.findViewById(R.id.play).performClick();
        Host.settle(2000);
        idle(1000);
        // Settling after the clock moves delivers whatever the completion handler started.
        Host.settle(1000);
        assertEquals("Sine 494 Hz", text(screen, R.id.track_title));
        idle(1000);
        Host.settle(1000);
        // With the repeat mode as it starts, playback stops after 494 Hz ends instead of going on.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // One tap on the indicator makes the track that ends play again, so 494 Hz is still
        // current after its end.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.play).performClick();
        Host.settle(2000);
        idle(1000);
        Host.settle(1000);
        assertEquals("Sine 494 Hz", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // A second tap makes the end move on, here back to 440 Hz.
        screen.findViewById(R.id.indicator_repeat).performClick();
        idle(1000);
        Host.settle(1000);
        assertEquals("Sine 440 Hz", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void anErrorIsRetriedThreeTimesThenBroadcastAndShown() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(200_000, 0);
        // The error fires 100 ms into playback with what MEDIA_ERROR_UNKNOWN (1) and extra
        // MEDIA_ERROR_IO (-1004), which is the "1/-1004" shown at the end.
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        media(failing);
        // A one-element array lets the listener lambda change the count.
        final int[] players = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        Audio377540 screen = open(Audio377540.class, null);
        screen.findViewById(R.id.play).performClick();
        Host.settle(2000);
        idle(1000);
        Host.settle(1000);
        // Four players means the first attempt plus three retries, each on a new MediaPlayer.
        assertEquals(4, players[0]);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Playback error 1/-1004", text(screen, R.id.track_title));
        // The service must also leave the foreground once it gives up.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPlayForAnotherListWaitsUntilItsPlaylistIsLoaded() throws Exception {
        Audio377525 owner = open(Audio377525.class, null);
        Playlist ownList = service.getPlaylist();
        // Saves this screen's list under the file name the load intent below reads.
        new Playlist.PlaylistStore(ownList).save(owner, "Audio377525_playlist.json");
        ((RecyclerView) open(Audio377556.class, null).findViewById(R.id.recycler)).getChildAt(0).performClick();
        Host.settle(2000);

        Context app = RuntimeEnvironment.getApplication();
        Intent load = Audio377525_PlaylistManager.createLoadIntent(app, "Audio377525_playlist.json");
        // The play names a playlist id the service does not hold and carries a PendingIntent that
        // loads it. The service must run that load first and only then play row 1.
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", ownList.id)
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        app.startService(play);
        // The longer settle leaves time for the play, the load and the deferred play to pass
        // through the queue.
        Host.settle(3000);
        assertEquals(ownList.id, service.getPlaylist().id);
        assertEquals("Sine 494 Hz", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aFileTrackPlaysFromItsCompleteCacheFileElseFromItsUrl() {
        String cached = "http://127.0.0.1/a.mp3";
        String web = "http://127.0.0.1/b.mp3";
        // Two file tracks at local URLs, built with empty third values and "file" as the type of
        // each.
        service.setPlaylist(new Playlist.PlaylistExpander("test/files", "Files").expand(new String[] {cached, web},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"}).build());
        AudioCacheMap map = new AudioCacheMap(null);
        // Only the first URL has a cache path marked complete, so only it should play from disk.
        map.setPath(cached, "/cache/a.mp3");
        map.setComplete(cached, true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each created player's shadow is kept so its data source can be checked in creation
        // order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        play(0);
        assertEquals(DataSource.toDataSource("/cache/a.mp3"), players.get(0).getDataSource());
        // Playing from the cache file is not streaming; the second track, with no cache entry,
        // plays from its URL and is.
        assertFalse(service.isStreaming());
        play(1);
        assertEquals(DataSource.toDataSource(web), players.get(1).getDataSource());
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void timeFormatterFormats() {
        // Negative times show as 0:00, fractions of a second are dropped, and hours appear only
        // from 3_600_000 ms on, as 3_723_000 giving 1:02:03 shows.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        assertEquals("1:02:03", TimeFormatter.format(3_723_000));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, and the settle then delivers
        // the intents that queued.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle(2000);
        return activity;
    }

    private static void play(int index) {
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index));
        // Delivers the play intent.
        Host.settle(1000);
    }

    private static void media(ShadowMediaPlayer.MediaInfo info) {
        // Every data source gets the same info, so a test's later call replaces the track length
        // for all tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
    }

    private static void idle(long millis) {
        // idleFor moves the looper's clock and runs the posted work that falls due, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RoboMenuItem menuItem(int group, int row) {
        // The item id is the row number that the context menu handler reads.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
