/*
 * Drives the four audio screens through Robolectric as a user would, and checks the playlist jobs
 * end to end: shuffle and repeat modes, expandable lists, going to the current track, and how the
 * playing service follows each change. Each test opens screens with open, which sets the activity
 * up and then calls Host.settle. It reads the screen's private playlist field by reflection
 * through playlist and field. It checks that list against the shared preferences from modes, the
 * manager's status reader, toasts and the AudioService from Host.service. Waits on background work
 * go through await, which polls a condition for at most 15 seconds of wall-clock time.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.rensalia.janetjacksonmadefornow.Playlist.RepeatMode;
import com.rensalia.janetjacksonmadefornow.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist jobs (modes, expandable lists) as a user runs them, through a screen and its manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    /** A screen with its manager's status reader and load intent. */
    private record Screen(Class<? extends Activity> type, Function<ContextWrapper, PlaylistStatus> status,
            BiFunction<Context, String, Intent> load) {
        /**
         * Name of the file the screen's playlist is saved in, built from the class's simple name;
         * for Audio377525 it gives Audio377525_playlist.json, the name both the load intent and
         * the file checks use.
         */
        String file() {
            return type.getSimpleName() + "_playlist.json";
        }
    }

    /**
     * One entry per screen, in the order the shuffle and repeat tests walk them; the repeat test
     * indexes its cycle and toast arrays by this position, so reordering or adding a screen must
     * be matched there. Audio377556's manager is read through getStatus where the others use
     * readStatus, and all four serve as the same Function.
     */
    private static final Screen[] SCREENS = {
            new Screen(Audio377525.class, Audio377525_PlaylistManager::readStatus, Audio377525_PlaylistManager::createLoadIntent),
            new Screen(Audio377540.class, Audio377540_PlaylistManager::readStatus, Audio377540_PlaylistManager::createLoadIntent),
            new Screen(Audio377549.class, Audio377549_PlaylistManager::readStatus, Audio377549_PlaylistManager::createLoadIntent),
            new Screen(Audio377556.class, Audio377556_PlaylistManager::getStatus, Audio377556_PlaylistManager::createLoadIntent),
    };

    /**
     * Clears the static list each manager holds (Audio377540's through setLastPlaylist), so a list
     * built or loaded in one test can't be picked up by a screen in the next.
     */
    @Before
    public void setUp() {
        Host.install();
        Audio377525_PlaylistManager.setCurrentPlaylist(null);
        Audio377540_PlaylistManager.setLastPlaylist(null);
        Audio377549_PlaylistManager.setCurrentPlaylist(null);
        Audio377556_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Each screen must start in the mode the previous one left: the first sees SEQUENTIAL, its
     * click stores SHUFFLE, the second opens in SHUFFLE, and so on. This proves the mode lives in
     * shared preferences under PLAYLIST_MODE rather than in one activity.
     */
    @Test
    public void shuffleIsSharedByTheScreensAndKeptAcrossRestarts() {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        for (Screen screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen.type);
            Activity activity = controller.get();
            assertEquals(mode, playlist(activity).shuffleMode);
            activity.findViewById(R.id.indicator_shuffle).performClick();
            // Flips the expected mode to what the click should have produced.
            mode = mode == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
            assertEquals(activity.getString(mode == ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on
                    : R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(mode.name(), modes().getString("PLAYLIST_MODE", null));
            assertEquals(mode, playlist(activity).shuffleMode);
            // The screen is destroyed before the next opens, so the next screen's starting mode
            // can only come from storage.
            controller.pause().stop().destroy();
        }

        // The menu reaches the list the service plays.
        Activity activity = open(Audio377549.class).get();
        ((Audio377549) activity).onItemClick(0);
        // Clicking row 0 starts playback so the service holds a list; the settle lets that request
        // reach the AudioService before its mode is read.
        Host.settle(1000);
        // The menu items are checked against the service's own mode, while the indicator clicks
        // above were checked only against the screen's list and the preference.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(ShuffleMode.SHUFFLE, Host.service(AudioService.class).getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(ShuffleMode.SEQUENTIAL, Host.service(AudioService.class).getShuffleMode());
    }

    /**
     * The repeat indicator moves one step per click through OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, and each new screen opens in the stored mode. So screen i's single click gives
     * cycle[i]: for example, the third screen opens in ALL_TRACKS, left by the second, and its
     * click gives OFF.
     */
    @Test
    public void repeatCyclesOnEveryScreenAndRulesTheServiceList() {
        // Expected mode and toast after the click on screen i; both arrays run in step with
        // SCREENS and need one entry per screen.
        RepeatMode[] cycle = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF, RepeatMode.ONE_TRACK};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off,
                R.string.repeating_current_song};
        for (int i = 0; i < SCREENS.length; i++) {
            ActivityController<? extends Activity> controller = open(SCREENS[i].type);
            Activity activity = controller.get();
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(cycle[i], playlist(activity).repeatMode);
            // The service's mode is checked after every click as well, so a change made on any
            // screen must reach the service.
            assertEquals(cycle[i], Host.service(AudioService.class).getRepeatMode());
            controller.pause().stop().destroy();
        }

        // A new screen starts in the stored mode and shows its icon.
        Audio377525 activity = (Audio377525) open(Audio377525.class).get();
        // The last screen left ONE_TRACK stored, so a fresh Audio377525 must open in it and show
        // the matching icon resource.
        assertEquals(RepeatMode.ONE_TRACK, playlist(activity).repeatMode);
        ImageView icon = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Repeat all from the menu: next on the last track of the playing list wraps to the first.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        // Row 1 is played and next pressed; with ALL_TRACKS the service must land on index 0.
        // PlaylistTest shows that with OFF, next on the last track does not move.
        activity.onItemClick(1);
        Host.settle(1000);
        activity.findViewById(R.id.next).performClick();
        Host.settle(1000);
        assertEquals(0, Host.service(AudioService.class).getPlaylist().getCurrentIndex());
    }

    /**
     * For each screen, sets the private flags onCreate would set for an expandable list. It then
     * checks three paths, each of which must end with the file present and the manager's status
     * SAVED: the first load, a refresh from the menu, and the save in onStop followed by the load
     * in onRestart.
     */
    @Test
    public void anExpandableListIsExpandedSavedAndReloadedOnEveryScreen() throws Exception {
        for (Screen screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen.type);
            Activity activity = controller.get();
            // What onCreate sets for a list with a podcast entry (the shipped arrays have none).
            field(activity, "playlistExpandable").setBoolean(activity, true);
            field(activity, "needRefreshAction").setBoolean(activity, true);
            // The menu is rebuilt so it reflects needRefreshAction before the refresh item is
            // looked up below; idle runs that rebuild on the main looper.
            activity.invalidateOptionsMenu();
            idle();
            File file = activity.getFileStreamPath(screen.file());

            // No saved list: PLAYLIST_NOT_LOADED makes the screen expand, and the manager saves the result.
            Playlist built = playlist(activity);
            activity.startService(screen.load.apply(activity, screen.file()));
            // Both conditions must hold at the same poll; await fails with timed out if they don't
            // within 15 seconds.
            await(() -> file.exists() && screen.status.apply(activity) == PlaylistStatus.SAVED);
            Playlist expanded = playlist(activity);
            assertNotSame(built, expanded);
            assertEquals(2, expanded.size());

            // Refresh shows the spinner until the expanded list arrives.
            file.delete();
            // The file was deleted just before, so file.exists() in the wait below can only turn
            // true through the refresh's own save.
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            activity.onOptionsItemSelected(refresh);
            // Checked right after the selection, before any looper time passes, while the job is
            // still running.
            assertTrue(refresh.isActionViewExpanded());
            await(() -> !refresh.isActionViewExpanded() && file.exists()
                    && screen.status.apply(activity) == PlaylistStatus.SAVED);
            assertNotSame(expanded, playlist(activity));

            // onStop saves the list; onRestart loads the saved file.
            file.delete();
            // With the file removed again, stopping the screen must write it anew, and the status
            // wait confirms the manager reached SAVED.
            controller.pause().stop();
            await(() -> file.exists() && screen.status.apply(activity) == PlaylistStatus.SAVED);
            // The list in view when the screen stopped. After restart the screen must swap in a
            // different object loaded from the file, with the same id and the same URI at index 1.
            Playlist shown = playlist(activity);
            controller.restart().resume();
            // Waits on reference inequality, since the id and URI checks that follow expect the
            // reloaded list to match in content.
            await(() -> playlist(activity) != shown);
            assertEquals(shown.id, playlist(activity).id);
            assertEquals(shown.getUri(1), playlist(activity).getUri(1));
            controller.pause().stop().destroy();
            // Settles before the next screen is opened and its file and status are checked.
            Host.settle(500);
        }
    }

    /**
     * First asks with nothing playing, which must toast no_current_track. It then installs a
     * 25-track list, plays row 21 and checks that the menu action brings that row into view.
     */
    @Test
    public void gotoCurrentTrackScrollsToThePlayingRowElseSaysThereIsNone() {
        Audio377525 screen = (Audio377525) open(Audio377525.class).get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        String[] files = new String[25];
        String[] types = new String[25];
        java.util.Arrays.fill(files, "track1.mp3");
        java.util.Arrays.fill(types, "asset");
        // Twenty-five copies of one asset make the list long enough that row 21 is off screen when
        // scrolled to the top; the PLAYLIST_LOADED broadcast that follows is what the screen
        // reacts to.
        Audio377525_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(playlist(screen).id, "Long").expand(files, files, files, types).build());
        broadcast("com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_LOADED");
        screen.onItemClick(21);
        Host.settle(1000);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) recycler.getLayoutManager();
        recycler.scrollToPosition(0);
        idle();
        // Precondition: row 21 must be out of view here, or the final check would pass without any
        // scroll.
        assertTrue(rows.findLastVisibleItemPosition() < 21);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        idle();
        assertTrue(rows.findFirstVisibleItemPosition() <= 21 && rows.findLastVisibleItemPosition() >= 21);
    }

    /**
     * Plays e2 at index 1 of e1 to e3, then expands the list to e0 to e3, which moves e2 to index
     * 2. The service's index and the screen's current marker must both follow the track to 2. Next
     * must then play e3, the track after e2 in the new list.
     */
    @Test
    public void anExpandedListWhileATrackPlaysMarksThatTracksNewRow() {
        Audio377540 screen = (Audio377540) open(Audio377540.class).get();
        String id = playlist(screen).id;
        // Built with the screen's own list id; episodes gives each title an http URI on the
        // loopback address and the file type.
        Audio377540_PlaylistManager.setLastPlaylist(episodes(id, "e1", "e2", "e3"));
        broadcast(Host.PREFIX + "Audio377540.PlaylistManager.broadcast.PLAYLIST_LOADED");
        screen.onItemClick(1);
        Host.settle(1000);
        Audio377540_PlaylistManager.setLastPlaylist(episodes(id, "e0", "e1", "e2", "e3"));
        broadcast(Host.PREFIX + "Audio377540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        AudioService service = Host.service(AudioService.class);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(playlist(screen).isCurrent(2));
        screen.findViewById(R.id.next).performClick();
        Host.settle(1000);
        assertEquals("e3", service.getCurrentItem().title);
    }

    /**
     * Loads and expands the Audio377549 list, plays row 0, and checks that the foreground
     * notification's content intent names Audio377549 as its component, so tapping it returns to
     * the screen that owns the list.
     */
    @Test
    public void theNotificationOfAnExpandedListOpensItsScreen() {
        Activity activity = open(Audio377549.class).get();
        File file = activity.getFileStreamPath("Audio377549_playlist.json");
        activity.startService(Audio377549_PlaylistManager.createLoadIntent(activity, file.getName()));
        await(() -> file.exists() && Audio377549_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        ((Audio377549) activity).onItemClick(0);
        Host.settle(1000);
        Notification playing = shadowOf(Host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals(Audio377549.class.getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * The play request names a list id and track index before any list with that id has tracks.
     * Once the expand job, fed the screen's resource arrays, finishes, the service must be playing
     * track 1 of the result, whose title comes from those arrays.
     */
    @Test
    public void aPlayWaitingForAListIsServedByItsExpansion() {
        Context app = RuntimeEnvironment.getApplication();
        AudioService service = Host.service(AudioService.class);
        // onStartCommand is called directly with flags 0 and start id 1, as the system would on a
        // start request.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(Host.PREFIX + "extra.PLAYLIST_ID", "Audio377540/feed")
                .putExtra(Host.PREFIX + "extra.TRACK_INDEX", 1), 0, 1);
        Audio377540_PlaylistManager.setLastPlaylist(episodes("Audio377540/feed"));
        String extra = Host.PREFIX + "PlaylistManager.extra.";
        app.startService(new Intent(Audio377540_PlaylistManager.ACTION_EXPAND, null, app, Audio377540_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio377540_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio377540_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio377540_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio377540_track_types));
        // isPlaying turning true is the only sign awaited that the waiting play was served.
        await(service::isPlaying);
        assertEquals("Sine 587 Hz", service.getCurrentItem().title);
    }

    /**
     * A CANCEL followed at once by EXPAND must yield exactly one ERROR broadcast, and the status
     * left must be CANCELLED_EXPANDING.
     */
    @Test
    public void anExpandAfterACancelReportsTheCancelOnly() {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> errors = CacheJobsTest.listen(Host.PREFIX + "Audio377549.PlaylistManager.broadcast.ERROR");
        Audio377549_PlaylistManager.setCurrentPlaylist(episodes("feed", "a"));
        String action = Host.PREFIX + "Audio377549.PlaylistManager.action.";
        app.startService(new Intent(action + "CANCEL", null, app, Audio377549_PlaylistManager.class));
        app.startService(new Intent(action + "EXPAND", null, app, Audio377549_PlaylistManager.class));
        // Waits for the first error, then settles longer so a late second error would still be
        // counted by the size check.
        await(() -> !errors.isEmpty());
        Host.settle(500);
        assertEquals(1, errors.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio377549_PlaylistManager.readStatus((ContextWrapper) app));
    }

    /**
     * Builds a list whose track titles double as descriptions, each with an http URI on the
     * loopback address made from the title plus .mp3 and type file. With no titles it gives an
     * empty list with the given id.
     */
    private static Playlist episodes(String id, String... titles) {
        String[] uris = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            uris[i] = "http://127.0.0.1/" + titles[i] + ".mp3";
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander(id, "Feed").expand(uris, titles, titles, types).build();
    }

    /**
     * Adds the default category, so only filters that list CATEGORY_DEFAULT match; it then settles
     * so the receivers' work has run before the caller continues.
     */
    private static void broadcast(String action) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
        Host.settle(1000);
    }

    /**
     * setup runs the activity through create, start, post-create, resume and visible; the settle
     * afterwards lets work started there run before the test looks at the screen.
     */
    private static ActivityController<? extends Activity> open(Class<? extends Activity> type) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        Host.settle(1000);
        return controller;
    }

    /**
     * Every mode check reads PLAYLIST_MODE and REPEAT_MODE from this file name in private mode; it
     * must be the file the screens write, or the checks read null.
     */
    private static SharedPreferences modes() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.example.janetjacksonmadefornow.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the screen's private playlist field; a reflection failure becomes an AssertionError,
     * so callers, including the lambdas passed to await, need no checked exception.
     */
    static Playlist playlist(Activity activity) {
        try {
            return (Playlist) field(activity, "playlist").get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField looks only at the activity's own class, not its superclasses, so each
     * screen class must declare playlist, playlistExpandable and needRefreshAction itself.
     */
    private static Field field(Activity activity, String name) throws ReflectiveOperationException {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Advances the paused main looper's clock by 100 ms, running whatever falls due in that time,
     * such as menu rebuilds and scrolls.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The deadline is wall-clock time, so the loop fails after 15 seconds however far the looper
     * advanced; each pass calls Host.settle and idle before checking again.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.settle(200);
            idle();
        }
    }
}
