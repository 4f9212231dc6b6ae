/*
 * Runs the cache entries of an Audio377525 row's context menu against an HTTP server on the
 * loopback address. Each test clears the cache maps that AudioCacheService holds, opens the
 * screen, and points row 1 at one of the server's paths. It then selects menu entries built
 * exactly as PlaylistAdapter builds them. Waits poll until a condition holds, because downloads
 * and file work run on other threads. The tests check the map in memory, the cache file on disk,
 * the audio service and the broadcasts.
 */
package com.rensalia.janetjacksonmadefornow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache jobs of a screen's rows, downloading from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    private static final String CACHE = "audio_cache.dat";
    private static final String OWN = "Audio377525_cache.dat";
    /**
     * 40000 bytes, all 7, so a download's content can be compared byte for byte with what the
     * server sent.
     */
    private static final byte[] SONG = new byte[40000];

    static {
        Arrays.fill(SONG, (byte) 7);
    }

    private HttpServer server;
    /**
     * Counted down by the slow handler once its first 1000 bytes are flushed, so a test knows the
     * download is under way.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Holds back the rest of the slow response until a test, or tearDown, counts it down; the
     * handler waits at most 20 s.
     */
    private final CountDownLatch releaseRest = new CountDownLatch(1);
    private ActivityController<Audio377525> controller;
    private Audio377525 screen;

    @Before
    public void setUp() throws Exception {
        // Clears both the shared and the screen's own map, so no state from an earlier test is
        // reused.
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService.putCacheMap(OWN, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.install();
        // Port 0 takes any free port; open(path) reads the actual port back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        // Answers an .mp3 path with an HTML body, so the download is refused for its content type.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>".getBytes());
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1000);
                out.flush();
                firstChunkSent.countDown();
                releaseRest.await(20, TimeUnit.SECONDS);
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases the slow handler first, so it is not left waiting during stop.
        releaseRest.countDown();
        server.stop(0);
    }

    @Test
    public void openingAScreenLoadsTheSharedCacheFileAndFoldsInItsOwn() throws IOException {
        File song = songFile();
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath("http://a/1.mp3", song.getPath());
        shared.setComplete("http://a/1.mp3", true);
        AudioCacheMap own = new AudioCacheMap(null);
        own.setProgress("http://a/2.mp3", 1234);
        Context context = RuntimeEnvironment.getApplication();
        write(shared, context.getFileStreamPath(CACHE));
        write(own, context.getFileStreamPath(OWN));
        open();
        // The screen's own file is gone once its entries have been folded into the shared map, so
        // the test waits for both that and entry 2.
        settleUntil(() -> current() != null && current().isAvailable("http://a/2.mp3")
                && !context.getFileStreamPath(OWN).exists());
        assertTrue(current().isInCache("http://a/1.mp3"));
        assertEquals(1234, current().getItem("http://a/2.mp3").progress);
    }

    @Test
    public void downloadStoresTheFileAndSavesTheCacheFile() throws IOException {
        String url = open("/song.mp3");
        // Group 12 is the one PlaylistAdapter uses for download, on row 1.
        screen.onContextItemSelected(offered(1, 12));
        // Waits for the saved file on disk, not only the map in memory, to list the URL as cached.
        settleUntil(() -> savedMap() != null && savedMap().isInCache(url));
        CacheItem item = current().getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(item.fileName, savedMap().getCachedPath(url));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsCachedFile() {
        String url = open("/song.mp3");
        // Group 11 is the one PlaylistAdapter uses for play from cache; the track must be
        // downloaded and then played from the file, not streamed.
        screen.onContextItemSelected(offered(1, 11));
        AudioService audio = Host.service(AudioService.class);
        settleUntil(() -> audio.isPlaying());
        assertTrue(current().isInCache(url));
        assertEquals(url, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void downloadAndPlayOnACachedRowPlaysItsCachedFile() throws IOException {
        String url = open("/song.mp3");
        current().setPath(url, songFile().getPath());
        current().setComplete(url, true);
        screen.onContextItemSelected(offered(1, 11));
        AudioService audio = Host.service(AudioService.class);
        settleUntil(() -> audio.isPlaying());
        assertEquals(url, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        // No foreground notification from the cache service shows that the row already in the
        // cache was played without downloading it again.
        assertNull(shadowOf(Host.service(AudioCacheService.class)).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlayWhileAnotherScreensListPlaysPlaysThisRow() {
        // A second screen starts playing its own list first, so group 11 has to switch the audio
        // service over to this screen's playlist.
        Audio377549 other = Robolectric.buildActivity(Audio377549.class).setup().get();
        Host.settle(1000);
        other.onItemClick(0);
        AudioService audio = Host.service(AudioService.class);
        settleUntil(() -> audio.isPlaying());
        String url = open("/song.mp3");
        Playlist own = PlaylistJobsTest.playlist(screen);
        screen.onContextItemSelected(offered(1, 11));
        // Waits until the service holds this screen's playlist and is playing; the title check
        // then confirms row 1 is the current track.
        settleUntil(() -> own.isSamePlaylist(audio.getPlaylist()) && audio.isPlaying());
        assertTrue(current().isInCache(url));
        assertEquals(own.getItem(1).title, audio.getCurrentItem().title);
    }

    @Test
    public void aDownloadThatEndsWhileTheScreenIsAwayIsRecorded() {
        String url = open("/slow.mp3");
        screen.onContextItemSelected(offered(1, 12));
        // The download is known to be running only once the first chunk is sent and the entry's
        // status is DOWNLOADING.
        settleUntil(() -> firstChunkSent.getCount() == 0 && current().getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
        controller.pause().stop();
        // A phone destroys a service that was only bound once its last client unbinds: the screen's one bind
        // reached it as one intent, and a start as another.
        if (Host.starts(AudioCacheService.class) < 2) {
            Host.service(AudioCacheService.class).onDestroy();
        }
        // The rest of the body arrives only after the screen has stopped, and possibly after the
        // service was destroyed, so the entry still becoming cached shows the result was recorded.
        releaseRest.countDown();
        settleUntil(() -> current().isInCache(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, current().getStatus(url));
    }

    @Test
    public void backToStartOnACacheableRowThatIsNotPlayingClearsItsSavedPosition() {
        String url = open("/song.mp3");
        current().setProgress(url, 500);
        // Group 18 is back to start; row 1 offers it because it is cacheable although not current.
        // The progress is cleared at once, with no settle.
        screen.onContextItemSelected(offered(1, 18));
        assertEquals(0, current().getItem(url).progress);
    }

    @Test
    public void theSyncAtStartChecksTheRecordsOfTheLoadedCacheFile() throws IOException {
        AudioCacheMap saved = new AudioCacheMap(null);
        // The entry claims a complete file that does not exist, so the sync at start has to clear
        // it while keeping the entry available.
        saved.setPath("track2.mp3", new File(songDir(), "gone.mp3").getPath());
        saved.setComplete("track2.mp3", true);
        write(saved, RuntimeEnvironment.getApplication().getFileStreamPath(CACHE));
        open();
        settleUntil(() -> current().isAvailable("track2.mp3") && !current().isInCache("track2.mp3"));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() {
        String url = open("/slow.mp3");
        screen.onContextItemSelected(offered(1, 12));
        settleUntil(() -> firstChunkSent.getCount() == 0 && current().getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
        // Read before cancelling, because the test then checks that neither this path nor its
        // ".part" file is left.
        String path = current().getCachedPath(url);
        screen.onContextItemSelected(offered(1, 13));
        Host.settle(200);
        // Lets the handler finish its response, so the cancel is observed without the handler
        // still waiting for the rest of the body.
        releaseRest.countDown();
        settleUntil(() -> current().getStatus(url) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(current().isInCache(url));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void anUnacceptableContentTypeEndsTheDownloadWithAnError() {
        String url = open("/page.mp3");
        // Registered before the download starts, so the ERROR broadcast cannot be missed.
        List<Intent> errors = listen("com.example.janetjacksonmadefornow.AudioCache.broadcast.ERROR");
        screen.onContextItemSelected(offered(1, 12));
        settleUntil(() -> current().getStatus(url) == CacheItem.CacheStatus.ERROR);
        // the service reports the failed download under its URL, with the downloader's message
        assertTrue(errors.stream().anyMatch(i -> url.equals(i.getStringExtra(Host.PREFIX + "extra.FILE"))
                && i.getStringExtra(Host.PREFIX + "extra.ERROR_MESSAGE").contains("text/html")));
        assertFalse(new File(current().getCachedPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        String url = open("/song.mp3");
        File song = songFile();
        current().setPath(url, song.getPath());
        current().setComplete(url, true);
        screen.onContextItemSelected(offered(1, 19));
        // Group 19 removes the file, and the entry goes back to READY and stops counting as
        // cached.
        settleUntil(() -> !song.exists() && current().getStatus(url) == CacheItem.CacheStatus.READY);
        assertFalse(current().isInCache(url));
    }

    @Test
    public void backToStartRewindsTheCurrentTrackAndClearsItsSavedPosition() {
        open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.getChildAt(0).performClick();
        AudioService audio = Host.service(AudioService.class);
        settleUntil(() -> audio.isPlaying());
        audio.seekTo(500);
        String uri = playlist().getUri(0);
        current().setProgress(uri, 500);
        List<Intent> seeks = listen(Host.PREFIX + "broadcast.POSITION_CHANGED");
        // Row 0 is the current track, so back to start is offered whether or not it is cacheable;
        // the seek to 0 arrives as a POSITION_CHANGED broadcast.
        screen.onContextItemSelected(offered(0, 18));
        Host.settle(200);
        assertEquals(0, seeks.get(0).getIntExtra(Host.PREFIX + "extra.SEEK_POSITION", -1));
        assertTrue(audio.getPosition() < 500);
        assertEquals(0, current().getItem(uri).progress);
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsStreamedAfterTheNextSync() {
        String url = open("/song.mp3");
        current().setPath(url, new File(songDir(), "gone.mp3").getPath());
        current().setComplete(url, true);
        // Stopping and starting the screen runs the sync again, which drops the entry whose file
        // is missing.
        controller.stop().start();
        settleUntil(() -> !current().isInCache(url));
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.getChildAt(1).performClick();
        AudioService audio = Host.service(AudioService.class);
        settleUntil(() -> audio.isPlaying());
        // With no cached file left, clicking row 1 has to stream it from the server.
        assertTrue(audio.isStreaming());
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio377525.class).setup();
        screen = controller.get();
        // Waits until both the shared cache map is loaded and the screen has handed its playlist
        // to the audio service.
        settleUntil(() -> current() != null && playlist() != null);
    }

    /** Opens the screen and makes its second row a file on the local server, as a screen's playlist holds one. */
    private String open(String path) {
        open();
        AudioItem item = PlaylistJobsTest.playlist(screen).getItem(1);
        // Row 1 is made a FILE track at a server URL, so PlaylistAdapter offers its cache entries
        // for it.
        item.type = AudioItem.TrackType.FILE;
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return item.uri;
    }

    /** The entry of the row's context menu, as PlaylistAdapter offers it. */
    private MenuItem offered(int row, int group) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        View view = recycler.getChildAt(row);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((View.OnCreateContextMenuListener) recycler.getChildViewHolder(view)).onCreateContextMenu(menu, view, null);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Fails when the row does not offer the group, for example a cache entry on a row that is
        // not cacheable.
        throw new AssertionError("row " + row + " offers no group " + group);
    }

    /** The broadcasts of this action that the app sends from now on. */
    static List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // The filter carries the same category that the app's broadcasts add.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Appended as broadcasts arrive; callers read the list after settling.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The screen's playlist, which it handed to the audio service. */
    private static Playlist playlist() {
        return Host.service(AudioService.class).getPlaylist();
    }

    private static AudioCacheMap current() {
        return AudioCacheService.getCacheMap(CACHE);
    }

    private AudioCacheMap savedMap() {
        // Reads the file on disk instead of the map in memory, so it confirms the cache has been
        // saved.
        File file = screen.getFileStreamPath(CACHE);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return AudioCacheMap.readFrom(in);
        } catch (IOException e) {
            // An unreadable or half-written file counts as not saved yet, so settleUntil keeps
            // polling.
            return null;
        }
    }

    private static File songDir() {
        // Uses the directory a fresh map reports, so test files live where the cache keeps its own
        // files.
        File dir = new File(new AudioCacheMap(null).getDirectory());
        dir.mkdirs();
        return dir;
    }

    private static File songFile() throws IOException {
        File song = new File(songDir(), "song.mp3");
        Files.write(song.toPath(), SONG);
        return song;
    }

    private static void write(AudioCacheMap map, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            map.writeTo(out);
        }
    }

    /** Settles until the condition holds: the downloads and file tasks run on their own threads. */
    private static void settleUntil(BooleanSupplier condition) {
        // Fails after 20 s, checking the condition again after every 200 ms settle.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.settle(200);
        }
    }
}
