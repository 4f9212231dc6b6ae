/*
 * Checks the four audio screen classes under Robolectric: their titles and rows, stored scroll
 * position, options and long-press menus, share texts, control colours and the absence of Up. Each
 * check opens a screen through open(), which sets the activity up and then lets Host settle for
 * 1000 ms so that queued work and layout finish before anything is read. setUp installs Host and
 * clears the manager's static current playlist, so lists set through expanded() do not carry into
 * later tests. The helpers find rows by adapter position, long-press them to get the latest
 * dialog, read or pick entries by group id, and take the share intent from the started-activity
 * queue.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a screen, its menus, share, theming and Up, on all four screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Index 0 is Audio377525, which the title test skips through subList(1, 4).
     */
    private static final List<Class<? extends AndromoActivity>> SCREENS = Arrays.asList(
            Audio377525.class, Audio377540.class, Audio377549.class, Audio377556.class);

    @Before
    public void setUp() {
        Host.install();
        // The current playlist is static, so it is reset before every test rather than left from a
        // previous expanded() call.
        Audio377525_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void theOtherScreensShowTitleAndRowsWithDescriptions() {
        // subList(1, 4) covers indices 1 to 3, the three screens after Audio377525.
        for (Class<? extends AndromoActivity> type : SCREENS.subList(1, 4)) {
            AndromoActivity screen = open(type);
            String name = type.getSimpleName();
            // Resource names are built from the class's simple name; for example, Audio377540
            // looks up the string "Audio377540_activity_title".
            assertEquals(screen.getString(res(name + "_activity_title", "string")), String.valueOf(screen.getSupportActionBar().getTitle()));
            String[] titles = titles(screen);
            String[] descriptions = screen.getResources().getStringArray(res(name + "_track_descriptions", "array"));
            RecyclerView recycler = screen.findViewById(R.id.recycler);
            assertEquals(titles.length, recycler.getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                // This assumes every row is laid out after open()'s settle, because
                // findViewByPosition returns null for rows that are not laid out.
                View row = recycler.getLayoutManager().findViewByPosition(i);
                assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
                assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
            }
            assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        }
    }

    /**
     * One row fits at this height, so the first fully visible row is the one scrolled to. Touch mode as on a phone: out of
     * it, RecyclerView brings its focused first row back on screen after the first layout.
     */
    @Test
    @Config(qualifiers = "h340dp")
    public void theFirstVisibleRowIsStoredOnPauseAndRestoredOnOpening() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        for (Class<? extends AndromoActivity> type : SCREENS) {
            // The controller is built here instead of through open() because it must be kept to
            // pause, stop and destroy this instance.
            ActivityController<? extends AndromoActivity> first = Robolectric.buildActivity(type).setup();
            Host.settle(1000);
            ((RecyclerView) first.get().findViewById(R.id.recycler)).scrollToPosition(1);
            // The position is read only after a further settle, so the scroll has completed first.
            Host.settle(500);
            assertEquals(type.getSimpleName(), 1, firstVisible(first.get()));
            // Pausing is the step that stores the position; a fresh instance of the same class
            // must then show row 1 again.
            first.pause().stop().destroy();
            assertEquals(type.getSimpleName(), 1, firstVisible(open(type)));
        }
    }

    @Test
    public void theOptionsMenuOffersShareAndNoRefreshForAFixedList() {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            // The menu is read from the toolbar view, where the screen's options menu is shown.
            Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
            MenuItem share = menu.findItem(R.id.share);
            assertNotNull(type.getSimpleName(), share);
            assertNotNull(share.getIcon());
            assertNull(menu.findItem(R.id.refresh));
            assertNotNull(menu.findItem(R.id.goto_current_track));
        }
    }

    @Test
    public void aLongPressOffersTheScreensEntriesAndTheAdaptersPlayEntries() {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            // Row 0 is the list's current row, so it also gets pause, stop and back to start.
            AlertDialog menu = longPress(screen, 0);
            // The dialog's title is the pressed row's title.
            assertEquals(titles(screen)[0], String.valueOf(shadowOf(menu).getTitle()));
            // Row 0 gives nine entries in this group order, and any other row gives only the first
            // six.
            assertEquals(type.getSimpleName(), Arrays.asList(6, 1, 2, 3, 4, 14, 16, 17, 18), groups(menu));
            assertEquals(type.getSimpleName(), Arrays.asList(6, 1, 2, 3, 4, 14), groups(longPress(screen, 1)));
        }
    }

    /** The menu share names what the service plays (here the previous screen's track), else the list's current row. */
    @Test
    public void shareSendsTheNowPlayingTextOrTheCurrentRowOrTheChosenRow() {
        // This is null on the first screen, where nothing is playing yet. Afterwards it holds the
        // previous screen's row 1 title, because the service keeps playing that track while the
        // next screen opens.
        String playing = null;
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            String[] titles = titles(screen);
            // True means the screen handled the share item.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
            assertEquals(type.getSimpleName(), listeningTo(screen, playing == null ? titles[0] : playing), sharedText(screen));
            // Group 4 is the entry that shares the long-pressed row, as the next assertion shows.
            pick(longPress(screen, 1), 4);
            assertEquals(listeningTo(screen, titles[1]), sharedText(screen));
            ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(1).performClick();
            // The longer settle gives the service time to load the clicked track before hasTrack()
            // is checked.
            Host.settle(2000);
            assertTrue(Host.service(AudioService.class).hasTrack());
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            // Once a track is playing, the menu share names it, which here is row 1 rather than
            // the current row.
            assertEquals(listeningTo(screen, titles[1]), sharedText(screen));
            playing = titles[1];
        }
    }

    /**
     * Lists from the manager: an empty one shares the app's name; a remote file and a live stream offer the cache
     * entries only for the file, and their share texts carry the links.
     */
    @Test
    public void managerListsShareTheAppNameOrLinksAndOfferCacheEntries() {
        // The cast is needed because expanded() takes this screen class.
        Audio377525 screen = (Audio377525) open(Audio377525.class);
        // With no entries there is no row to name, so the share text falls back to the app name.
        expanded(screen, list(new String[0], new String[0]));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(listeningTo(screen, screen.getString(R.string.app_name)), sharedText(screen));
        // list() titles these entries "T0" and "T1".
        expanded(screen, list(new String[] { "http://localhost/file.mp3", "http://localhost/radio" }, new String[] { "file", "stream" }));
        // The file row gets four more groups (11, 12, 13, 19) after the nine for a current row;
        // the stream row below gets only the base six.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 16, 17, 18, 11, 12, 13, 19), groups(longPress(screen, 0)));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14), groups(longPress(screen, 1)));
        pick(longPress(screen, 0), 4);
        assertEquals(listeningTo(screen, "T0 http://localhost/file.mp3"), sharedText(screen));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(1).performClick();
        Host.settle(2000);
        // Clicking the second row makes the service stream.
        assertTrue(Host.service(AudioService.class).isStreaming());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // For the playing stream, the link is appended after the formatted text instead of inside
        // it.
        assertEquals(listeningTo(screen, "T1") + " http://localhost/radio", sharedText(screen));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
            // No track is playing in this test, so the screen answers with this toast.
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The controls take the toolbar colour; the icons and times take the toolbar theme's text colours. */
    @Test
    public void theToolbarSwatchPaintsTheControls() {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            int primary = screen.getResources().getColor(R.color.colorPrimary);
            assertEquals(type.getSimpleName(), primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
            // This is opaque white in ARGB, expected on the play icon and both time labels.
            int active = 0xFFFFFFFF;
            assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
            assertEquals(active, ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());
            assertEquals(active, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
            // The toolbar theme's secondary text colour, for shuffle off and repeat off.
            PorterDuffColorFilter inactive = new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN);
            assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        }
    }

    /** activity_000_classes is empty, so no screen has a reachable parent: no Up arrow, and home is not handled. */
    @Test
    public void upIsNotOfferedWithoutAParentScreen() {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            // Masking with DISPLAY_HOME_AS_UP gives 0 only when the Up flag is unset.
            assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // False means home was not consumed, and the next line confirms that the screen did
            // not finish either.
            assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertFalse(screen.isFinishing());
        }
    }

    private static AndromoActivity open(Class<? extends AndromoActivity> type) {
        AndromoActivity screen = Robolectric.buildActivity(type).setup().get();
        // Settling here lets queued work and layout finish before the screen is returned.
        Host.settle(1000);
        return screen;
    }

    /**
     * Titles are "T" plus the index; with empty arrays the loop does nothing and the result is an
     * empty playlist.
     */
    private static Playlist list(String[] uris, String[] types) {
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "T" + i;
        }
        // The titles array is passed as both the titles and the following argument.
        return new Playlist.PlaylistExpander("web", "Web").expand(uris, titles, titles, types).build();
    }

    /** What the manager does after an expansion: it holds the new list and broadcasts PLAYLIST_EXPANDED. */
    private static void expanded(Audio377525 screen, Playlist list) {
        Audio377525_PlaylistManager.setCurrentPlaylist(list);
        // Intent filters match only if they list every category the intent carries, so the
        // receiving filter must include CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.rensalia.janetjacksonmadefornow.Audio377525.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        // The settle lets the receiver handle the broadcast and the list redraw before rows are
        // pressed.
        Host.settle(1000);
    }

    private static int firstVisible(AndromoActivity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // This returns RecyclerView.NO_POSITION (-1) when no row is fully visible.
        return ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static AlertDialog longPress(AndromoActivity screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // performLongClick returns true only if a listener handled the press; the menu is then
        // taken as the latest dialog Robolectric recorded.
        assertTrue(recycler.getLayoutManager().findViewByPosition(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Integer> groups(AlertDialog menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Group ids are collected in adapter order, so comparisons check the entries' order as
            // well as their sets.
            groups.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getGroupId());
        }
        return groups;
    }

    private static void pick(AlertDialog menu, int group) {
        // The click goes to the first entry carrying the given group id.
        shadowOf(menu).clickOnItem(groups(menu).indexOf(group));
    }

    private static String sharedText(AndromoActivity screen) {
        // getNextStartedActivity removes the intent from the queue, so each share must be read
        // exactly once, before the next share is triggered.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String listeningTo(AndromoActivity screen, String what) {
        // The expected text formats the listening_to string with the given title, so assertions do
        // not depend on the string's wording.
        return screen.getString(R.string.listening_to, what);
    }

    private static String[] titles(AndromoActivity screen) {
        // For example, on Audio377525 this reads the "Audio377525_track_titles" array.
        return screen.getResources().getStringArray(res(screen.getClass().getSimpleName() + "_track_titles", "array"));
    }

    private static int res(String name, String type) {
        // getIdentifier returns 0 when no resource has this name and type.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "com.rensalia.janetjacksonmadefornow");
    }
}
