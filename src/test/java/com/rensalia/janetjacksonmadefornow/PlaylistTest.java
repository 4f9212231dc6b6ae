/*
 * Checks the playlist rules beneath the screens: how next and previous move under each repeat
 * mode, how a shuffled order is walked, what the JSON store keeps, how each manager reports a
 * load's outcome, and how an expander turns podcast feeds into tracks. setUp starts an HttpServer
 * on a free loopback port that serves RSS at /feed, with BASE replaced by the server's own
 * address, so feeds are read without a network. Lists are built by files and walked by walk. Loads
 * run through the load helper, which waits for the first broadcast collected by receiver.
 */
package com.rensalia.janetjacksonmadefornow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.rensalia.janetjacksonmadefornow.Playlist.AdvanceReason;
import com.rensalia.janetjacksonmadefornow.Playlist.RepeatMode;
import com.rensalia.janetjacksonmadefornow.Playlist.ShuffleMode;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BiFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the playlist jobs rest on: advancing, shuffling, the JSON store, the managers' loads and feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * One day in milliseconds; a saved file is aged by two of these so it is older than a one-day
     * limit.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Four items cover what the expansion test expects. The first is an mp3 with both a title and
     * an itunes:title, and its plain title is kept. A video enclosure and an item with no
     * enclosure are both dropped. An m4a item has its CDATA description kept with markup and its
     * title placed after the description.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"urn:x-itunes\"><channel>"
            + "<item><title>Episode 1</title><itunes:title>Other</itunes:title><description>First</description>"
            + "<enclosure url=\"BASE/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Video</title><enclosure url=\"BASE/v.mp4\" type=\"video/mp4\"/></item>"
            + "<item><title>No enclosure</title></item>"
            + "<item><description><![CDATA[<b>Second</b>]]></description><title>Episode 2</title>"
            + "<enclosure url=\"BASE/e2.m4a\" type=\"audio/x-m4a\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Filled by receiver and cleared by each load call; load reads only its first element.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Port 0 asks for any free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed", exchange -> {
            // BASE is replaced per request, so enclosure URLs point at this server's actual port.
            byte[] body = RSS.replace("BASE", base).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server's host address and port with an empty path and no trailing slash, so "/feed"
        // and "/e1.mp3" append directly.
        base = new URL("http", server.getAddress().getAddress().getHostAddress(), server.getAddress().getPort(), "").toString();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * From index 0 with repeat OFF, three manual nexts reach 1 and 2 and then stop, and an
     * automatic next at the end also stops, giving 12--. Then three previous give 1, 0 and a stop.
     * ONE_TRACK holds the index on an automatic advance while manual next still moves: 0012-.
     * ALL_TRACKS wraps both ways: from 2, n gives 0, p gives 2, and a gives 0 then 1.
     */
    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // n = next (manual), a = next (automatic, a track ended), p = previous; "-" = no move.
        Playlist list = files(3);
        assertEquals("12--", walk(list, "nnna"));
        assertEquals("10-", walk(list, "ppp"));
        list.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals("0012-", walk(list, "aannn"));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals("0201", walk(list, "npaa"));
        Playlist empty = files(0);
        empty.repeatMode = RepeatMode.ALL_TRACKS;
        // An empty list reports index -1 and refuses every move, even under ALL_TRACKS.
        assertEquals(-1, empty.getCurrentIndex());
        assertEquals("---", walk(empty, "nap"));
    }

    /**
     * From index -1, manual next with repeat OFF must visit all 20 tracks once each, in an order
     * that isn't ascending, and then stop. previous steps back along that order, not by index, and
     * under ALL_TRACKS, next from the order's last entry wraps to its first.
     */
    @Test
    public void shufflePlaysEveryTrackOnceInItsOwnOrder() {
        Playlist list = files(20);
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.setCurrentIndex(-1);
        List<Integer> order = new ArrayList<>();
        while (list.next(AdvanceReason.MANUAL)) {
            order.add(list.getCurrentIndex());
        }
        assertEquals(20, order.size());
        assertEquals(20, new HashSet<>(order).size());
        assertNotEquals(new ArrayList<>(new TreeSet<>(order)), order);
        // After the loop the list sits on order[19], so one previous must give order[18].
        assertTrue(list.previous());
        assertEquals(order.get(18), Integer.valueOf(list.getCurrentIndex()));
        list.setCurrentIndex(order.get(19));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(order.get(0), Integer.valueOf(list.getCurrentIndex()));

        // The service's copy is shuffled again only when its play order differs.
        Playlist copy = files(20);
        // Two unshuffled lists built alike report the same order, while the shuffled list differs
        // from a fresh one and matches itself.
        assertTrue(copy.hasSameShuffle(files(20)));
        assertFalse(list.hasSameShuffle(copy));
        assertTrue(list.hasSameShuffle(list));
    }

    /**
     * Saves a list with every field changed from how files built it, reads it back through a new
     * store, and checks each field. folder comes back as Audio377525, the id's part before the
     * slash, though it was never set.
     */
    @Test
    public void theStoreKeepsAPlaylist() throws Exception {
        Playlist list = files(2);
        list.name = "Name";
        list.ownerClass = Audio377525.class.getName();
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        list.getItem(1).artist = "Artist";
        // Taken before saving, so the lastModifiedMillis the store reads on load must be at or
        // after it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(list).save(context, "list.json");
        // The saved JSON writes the track type in lowercase, though the enum value is FILE.
        assertTrue(read("list.json").contains("\"type\":\"file\""));

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "list.json");
        Playlist back = store.createPlaylist(context);
        assertTrue(store.lastModifiedMillis >= before);
        assertEquals(Arrays.asList(list.id, "Name", "Audio377525", Audio377525.class.getName(), "ALL_TRACKS", "SHUFFLE", 1, 2),
                Arrays.asList(back.id, back.name, back.folder, back.ownerClass, back.repeatMode.name(),
                        back.shuffleMode.name(), back.getCurrentIndex(), back.size()));
        AudioItem item = back.getItem(1);
        // files gives each track its file name as URI, title and description, so track 1 has 1.mp3
        // in all three.
        assertEquals(Arrays.asList("1.mp3", "1.mp3", "1.mp3", AudioItem.TrackType.FILE, "Artist"),
                Arrays.asList(item.uri, item.title, item.description, item.type, item.artist));

    }

    /**
     * For each of the four managers, registers a filter for that manager's prefix and runs one
     * load per outcome against rules.json. The outcomes are a missing file, a file older than the
     * age limit, the same file with no limit, truncated JSON, and a load after CANCEL.
     */
    @Test
    public void eachManagerReportsMissingStaleBrokenAndCancelledLoads() throws Exception {
        List<BiFunction<Context, String, Intent>> loads = Arrays.asList(Audio377525_PlaylistManager::createLoadIntent,
                Audio377540_PlaylistManager::createLoadIntent, Audio377549_PlaylistManager::createLoadIntent,
                Audio377556_PlaylistManager::createLoadIntent);
        for (BiFunction<Context, String, Intent> factory : loads) {
            Intent load = factory.apply(context, "rules.json");
            // The broadcast prefix is the load action with action.LOAD removed, so the filter
            // follows whatever prefix each manager uses.
            String prefix = load.getAction().replace("action.LOAD", "");
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            // Starting without the file makes the first load report NOT_FOUND.
            context.deleteFile("rules.json");

            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(load, 0));
            new Playlist.PlaylistStore(files(2)).save(context, "rules.json");
            JSONObject json = new JSONObject(read("rules.json"));
            // savedAt is moved two days back: a one-day limit then gives STALE, while a limit of 0
            // still loads it, so 0 means no age check. A successful load carries no status extra,
            // which prints as null.
            json.put("savedAt", System.currentTimeMillis() - 2 * DAY);
            write("rules.json", json.toString());
            assertEquals("PLAYLIST_NOT_LOADED STALE", load(load, DAY));
            assertEquals("PLAYLIST_LOADED null", load(load, 0));
            // A cut-off JSON object must be reported as ERROR_LOADING.
            write("rules.json", "{\"tracks\":");
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(load, 0));
            // The copy keeps the load intent's component and extras and swaps only the action; the
            // next load must then be answered with an ERROR broadcast carrying CANCELLED_LOADING.
            context.startService(new Intent(load).setAction(prefix + "action.CANCEL"));
            assertEquals("ERROR CANCELLED_LOADING", load(load, 0));
        }
    }

    /**
     * Entry types match in any case (asset, podcast, STREAM). A podcast entry is replaced in place
     * by one FILE track per audio enclosure in the feed, so three entries become four tracks in
     * order. Asset and stream entries pass through with their title and empty description.
     */
    @Test
    public void expandingMakesOneTrackPerAudioEpisodeAndKeepsTheOtherEntries() {
        String feed = base + "/feed";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio377525/playlist_1", "Name");
        Playlist list = expander.expand(new String[] {"intro.mp3", feed, base + "/live"}, new String[] {"Intro", "Feed", "Live"},
                new String[] {"", "", ""}, new String[] {"asset", "podcast", "STREAM"}).build();
        assertEquals("Audio377525", list.folder);
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            tracks.add(item.type + " " + item.uri + " " + item.title + " " + item.description);
        }
        assertEquals(Arrays.asList("ASSET intro.mp3 Intro ", "FILE " + base + "/e1.mp3 Episode 1 First",
                "FILE " + base + "/e2.m4a Episode 2 <b>Second</b>", "STREAM " + base + "/live Live "), tracks);

        // /none matches no context on the server, so the feed fails to load, and build must return
        // null.
        String[] one = {""};
        assertNull(new Playlist.PlaylistExpander("a/b", "n").expand(new String[] {base + "/none"}, one, one,
                new String[] {"podcast"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("a/b", "n");
        // Cancelling before expand is enough to make the later expand build null.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] {feed}, one, one, new String[] {"podcast"}).build());
    }

    // Starts the load with the given age limit and returns the broadcast's action and status.
    private String load(Intent load, long maxAge) {
        // Cleared so the first broadcast read below belongs to this load.
        received.clear();
        // The extra keys carry the manager's own prefix: the key ending in FILENAME is found, and
        // its prefix is reused for MAX_AGE_MILLISECS and STATUS. putExtra changes the caller's
        // intent, so each call overwrites the previous age.
        String filenameKey = load.getExtras().keySet().stream().filter(k -> k.endsWith("FILENAME")).findFirst().get();
        load.putExtra(filenameKey.replace("FILENAME", "MAX_AGE_MILLISECS"), maxAge);
        context.startService(load);
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty()) {
            assertTrue("no broadcast", System.currentTimeMillis() < end);
            Host.settle(200);
        }
        // Returns the action after "broadcast." (10 characters) and the STATUS extra, for example
        // PLAYLIST_NOT_LOADED STALE.
        String action = received.get(0).getAction();
        return action.substring(action.indexOf("broadcast.") + 10) + " "
                + received.get(0).getStringExtra(filenameKey.replace("FILENAME", "STATUS"));
    }

    /**
     * Records the new index after each step, or - when the call returned false; n and a both call
     * next, with the MANUAL and AUTOMATIC reasons respectively.
     */
    private static String walk(Playlist list, String steps) {
        StringBuilder out = new StringBuilder();
        for (char step : steps.toCharArray()) {
            boolean moved = step == 'p' ? list.previous()
                    : list.next(step == 'n' ? AdvanceReason.MANUAL : AdvanceReason.AUTOMATIC);
            out.append(moved ? String.valueOf(list.getCurrentIndex()) : "-");
        }
        return out.toString();
    }

    /**
     * count tracks named 0.mp3 upward, each name also used as title and description, typed file,
     * in a list with id Audio377525/playlist_1; a count of 0 yields an empty list, not null.
     */
    private static Playlist files(int count) {
        String[] names = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = i + ".mp3";
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander("Audio377525/playlist_1", "List").expand(names, names, names, types).build();
    }

    /**
     * Reads from the app's internal files directory, where the store saves and the managers load.
     */
    private String read(String name) throws Exception {
        return Files.readString(context.getFileStreamPath(name).toPath());
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(context.getFileStreamPath(name).toPath(), text);
    }
}
