/*
 * Checks AudioCacheMap on its own, with no service. The tests cover writing and reading the binary
 * cache file, rejecting a file with a wrong first byte, merging two maps, what changing an entry's
 * path does to the old file and the complete flag, and looking up cached paths. Maps are built
 * with a null listener, except where a test records deletions.
 */
package com.rensalia.janetjacksonmadefornow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDatFileKeepsEveryFieldOfEveryEntry() throws IOException {
        // A null listener is accepted when no deleted files need reporting.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("http://a/1.mp3", "/c/1.mp3");
        map.setComplete("http://a/1.mp3", true);
        map.setStatus("http://a/1.mp3", CacheItem.CacheStatus.DOWNLOADED);
        // The second entry is given only progress and status, so its path and complete flag are
        // read back at their defaults.
        map.setProgress("http://a/2.mp3", 4321);
        map.setStatus("http://a/2.mp3", CacheItem.CacheStatus.PAUSED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.writeTo(new DataOutputStream(bytes));

        AudioCacheMap read = AudioCacheMap.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        CacheItem first = read.getItem("http://a/1.mp3");
        assertEquals("/c/1.mp3", first.fileName);
        assertTrue(first.cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.status);
        CacheItem second = read.getItem("http://a/2.mp3");
        // An entry that was never given a path reads back with an empty fileName and is not
        // cached.
        assertEquals("", second.fileName);
        assertFalse(second.cached);
        assertEquals(CacheItem.CacheStatus.PAUSED, second.status);
        assertEquals(4321, second.progress);

        byte[] other = bytes.toByteArray();
        // Zeroing the first byte breaks the mark at the start of the file, so readFrom must throw
        // an IOException instead of returning a map.
        other[0] = 0;
        try {
            AudioCacheMap.readFrom(new DataInputStream(new ByteArrayInputStream(other)));
            fail("a file without the mark was read");
        } catch (IOException expected) {
            // not a cache file
        }
    }

    @Test
    public void mergeKeepsOwnEntriesAndTakesTheOthersOnAConflict() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setProgress("http://a/1.mp3", 100);
        map.setProgress("http://a/2.mp3", 200);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setProgress("http://a/2.mp3", 222);
        other.setProgress("http://a/3.mp3", 333);

        map.mergeFrom(other);
        assertEquals(100, map.getItem("http://a/1.mp3").progress);
        // Key 2 exists in both maps and takes the other map's 222. Key 1 exists only in this map
        // and keeps 100, and key 3 is added from the other map.
        assertEquals(222, map.getItem("http://a/2.mp3").progress);
        assertEquals(333, map.getItem("http://a/3.mp3").progress);
    }

    @Test
    public void aNewPathDeletesTheOldFileAndReportsIt() throws IOException {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        File old = folder.newFile("old.mp3");
        map.setPath("http://a/1.mp3", old.getPath());
        map.setComplete("http://a/1.mp3", true);

        // Setting the same path again is not a change: the file stays and the entry stays cached.
        map.setPath("http://a/1.mp3", old.getPath());
        assertTrue(old.exists());
        assertTrue(map.isInCache("http://a/1.mp3"));

        // A different path deletes the old file, clears the complete flag and calls the listener
        // once with the key, the old path and true.
        map.setPath("http://a/1.mp3", new File(folder.getRoot(), "new.mp3").getPath());
        assertFalse(old.exists());
        assertFalse(map.isInCache("http://a/1.mp3"));
        assertEquals("[http://a/1.mp3 " + old.getPath() + " true]", deleted.toString());
    }

    @Test
    public void aCachedPathLookupPassesAnAbsolutePathThrough() {
        // the screens' sync tasks look up CacheItem.fileName, not the key
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("http://a/1.mp3", "/c/1.mp3");
        assertEquals("/c/1.mp3", map.getCachedPath("http://a/1.mp3"));
        // Looking up by a stored path returns that path, so a caller holding a CacheItem's
        // fileName gets the same result as one holding the key.
        assertEquals("/c/1.mp3", map.getCachedPath("/c/1.mp3"));
        assertEquals("", map.getCachedPath("http://a/2.mp3"));
    }
}
