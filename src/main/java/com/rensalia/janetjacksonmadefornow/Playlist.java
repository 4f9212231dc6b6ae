/*
 * Holds an ordered list of tracks, a cursor on the current track and, in SHUFFLE mode, a
 * permutation mapping play positions to track indexes. next and previous turn the cursor index
 * into its play position, step it under the repeat rules and turn it back. PlaylistExpander builds
 * a Playlist from four parallel resource arrays, or on a worker thread by replacing podcast feed
 * entries with their RSS episodes; its volatile flags let the main thread watch and cancel it.
 * PlaylistStore writes a Playlist to an app-private JSON file and reads it back, with a state the
 * main thread can poll or set to CANCELLED.
 */
package com.rensalia.janetjacksonmadefornow;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a cursor (the current track) and a play order.
 */
public class Playlist {

    // The enum names are stored with name() and read with valueOf, so their spelling is fixed.
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /** AUTOMATIC is used when a track has ended, MANUAL when the user asks for the next track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public String info;
    /** The asset sub-folder: an asset track opens as folder + "/" + uri. */
    public String folder;
    public String audioDir;
    public String coverDir;
    public String artDir;
    public String ownerClass;
    /**
     * Read by next, previous and the play-order helpers on every call, so a change takes effect at
     * the next step.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Switching back to SHUFFLE reuses any order made earlier. Call shuffle for a fresh one.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * No method here modifies this list, so a play order built for it keeps the right length.
     */
    private final List<AudioItem> items;
    /**
     * -1 when the list is empty. Otherwise it is whatever the constructor, setCurrentIndex, the
     * loaded file, next or previous last stored.
     */
    private int currentIndex;
    // The shuffled play order (track indexes); made when first needed in SHUFFLE mode.
    private int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // An empty list starts with no current track; any other list starts on its first track by
        // list index.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when a track type is "podcast": such a list must be fetched and expanded by the
     * playlist manager. False when the files and types arrays differ in length.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Example: types {file, Podcast} with two files gives true, since the match ignores case.
        // The same types with three files gives false before any type is checked.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        if (types.length != res.getStringArray(filesRes).length) {
            return false;
        }
        for (String type : types) {
            if ("podcast".equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    public static void prepareMerge() {
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null rather than throwing, so -1 or a stale index simply yields no item.
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check is made here. getItem and getCurrentItem return null for an index outside
        // the list.
        this.currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public boolean isCurrent(int row) {
        return row == this.currentIndex;
    }

    public String getUri(int row) {
        AudioItem item = this.getItem(row);
        return item != null ? item.uri : null;
    }

    /**
     * Moves the cursor to the next track in play order. Returns false when there is none.
     */
    public boolean next(AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return false;
        }
        // A track that ended under ONE_TRACK plays again: the cursor stays and true is returned.
        // Any index but -1 counts, even one outside the list. A MANUAL step moves on as usual.
        if (reason == AdvanceReason.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && this.currentIndex != -1) {
            return true;
        }
        // playPosition gives -1 for no current track, so the step lands on play position 0, the
        // first track in play order.
        int position = this.playPosition(this.currentIndex) + 1;
        // Example: three tracks in list order with the cursor on index 2 give position 3, which
        // equals the size. OFF and ONE_TRACK then return false with the cursor unchanged, and
        // ALL_TRACKS wraps to position 0.
        if (position == this.items.size()) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = this.trackAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order. Returns false when there is none.
     */
    public boolean previous() {
        // From no current track (position -1) the step gives -2. Under ALL_TRACKS that wraps to
        // the last track in play order; otherwise previous returns false.
        int position = this.playPosition(this.currentIndex) - 1;
        if (position < 0) {
            // With no tracks there is nothing to wrap to, so false is returned even under
            // ALL_TRACKS.
            if (this.repeatMode != RepeatMode.ALL_TRACKS || this.items.isEmpty()) {
                return false;
            }
            position = this.items.size() - 1;
        }
        this.currentIndex = this.trackAt(position);
        return true;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // Builds a uniform random permutation of 0..size-1 with the inside-out Fisher-Yates
        // method: i goes to a random slot j no greater than i, and the value already there moves
        // to slot i. Example with two tracks: i=0 gives [0]; i=1 gives [1, 0] when j=0 and [0, 1]
        // when j=1.
        int[] order = new int[this.items.size()];
        Random random = new Random();
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // The cursor index is unchanged, so the current track stays current but usually sits at a
        // new play position.
        this.order = order;
    }

    /** True when other is this list, or has the same uris in the same play order. */
    public boolean hasSameShuffle(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other.size() != this.size()) {
            return false;
        }
        // Each list is read through its own play order, so a SEQUENTIAL list matches a shuffled
        // one only when both put the same uris in the same places. Calling trackAt on a SHUFFLE
        // list with no order yet creates one.
        for (int position = 0; position < this.size(); position++) {
            if (!TextUtils.equals(this.getUri(this.trackAt(position)), other.getUri(other.trackAt(position)))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, through TextUtils.equals, so two lists with null ids count as the
        // same.
        return other != null && TextUtils.equals(this.id, other.id);
    }

    public boolean isIdenticalTo(Object other) {
        // Reference equality only; other may be any object.
        return this == other;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            // Compares by reference, not equals, so only the very item object stored in this list
            // is found.
            if (this.items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // Returns the first match. A null uri finds the first item whose uri is null.
            if (TextUtils.equals(this.items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    // The play order, or null when the order is the list order.
    private int[] playOrder() {
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // The order is made the first time a SHUFFLE list is stepped or compared, and is then kept
        // until shuffle runs again.
        if (this.order == null) {
            this.shuffle();
        }
        return this.order;
    }

    private int trackAt(int position) {
        int[] order = this.playOrder();
        // In list order a position and an index are the same number. In SHUFFLE mode the array
        // maps a position to a track index.
        return order != null ? order[position] : position;
    }

    // The position of a track in play order; -1 for an index that is not a track, or a track that is not in the order.
    private int playPosition(int index) {
        if (!this.isValidIndex(index)) {
            return -1;
        }
        int[] order = this.playOrder();
        if (order == null) {
            return index;
        }
        // A linear search of the order, so each next or previous in SHUFFLE mode takes time
        // proportional to the list size.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist: from the resource arrays at once, or, on a manager's worker thread,
     * by expanding podcast feeds into their episodes.
     */
    public static class PlaylistExpander {
        /**
         * Becomes the playlist id when no id was given to the constructor.
         */
        public String path;
        public ExpansionMode expansionMode;
        /**
         * Copied with repeatMode into the built Playlist by build.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String name;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String info;
        public String folder;
        public String audioDir;
        public String coverDir;
        public String artDir;

        /**
         * Filled by fromResources, expand and readFeed. build copies it, so a built Playlist does
         * not see later additions.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private String id;
        // Written by cancel() on the main thread while expand runs on a worker thread.
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when a feed throws; build then returns null.
         */
        private boolean failed;

        /**
         * Leaves id unset, so build falls back to path.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** One track for each entry of the four parallel arrays; no network. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The four arrays are parallel: titles, descriptions and types need at least as many
            // entries as files, and each type must name a TrackType in any case, or this throws.
            // Unlike expand, this leaves started false, so isPending stays true.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                this.items.add(new AudioItem(trackType(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Copies the entries, replacing each podcast feed by its audio episodes. A feed that
         * cannot be fetched or parsed makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started and running are set before any network work, so the main thread can see
            // through the volatile fields that expansion has begun.
            this.started = true;
            this.running = true;
            try {
                // cancelled is checked only between entries. A feed being read is finished first,
                // and build then returns null anyway.
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    AudioItem.TrackType type = trackType(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        this.readFeed(files[i]);
                    } else {
                        this.items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                this.failed = true;
            }
            this.running = false;
            return this;
        }

        /** Returns null when cancelled or when a feed failed. */
        public Playlist build() {
            if (this.cancelled || this.failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(this.items));
            playlist.id = this.id != null ? this.id : this.path;
            // Example of the folder fallback: id "lists/rock/main.json" gives "lists/rock". An id
            // without "/" gives "", because lastIndexOf returns -1 and Math.max lifts it to 0.
            // When folder is null, id or path must be set.
            playlist.folder = this.folder != null ? this.folder
                    : playlist.id.substring(0, Math.max(0, playlist.id.lastIndexOf('/')));
            playlist.name = this.name;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.imageUrl = this.imageUrl;
            playlist.category = this.category;
            playlist.info = this.info;
            playlist.audioDir = this.audioDir;
            playlist.coverDir = this.coverDir;
            playlist.artDir = this.artDir;
            playlist.ownerClass = this.ownerClass;
            playlist.repeatMode = this.repeatMode;
            playlist.shuffleMode = this.shuffleMode;
            return playlist;
        }

        /** Made, not started. */
        public boolean isPending() {
            return !this.started;
        }

        /** Inside expand. */
        public boolean isRunning() {
            return this.running;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void cancel() {
            this.cancelled = true;
        }

        private static AudioItem.TrackType trackType(String type) {
            // Example: "podcast" maps to PODCAST. A string that names no TrackType makes valueOf
            // throw IllegalArgumentException.
            return AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US));
        }

        // Adds every RSS <item> with an audio <enclosure> as a FILE track.
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // No status check is made here: getInputStream throws IOException for an HTTP error
            // status, and expand records that as a failure.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the stream.
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Namespaced tags such as itunes:title are skipped.
                    boolean plain = "".equals(parser.getNamespace());
                    if (event == XmlPullParser.START_TAG && plain) {
                        String tag = parser.getName();
                        // A new item starts a fresh episode. Title, description and enclosure tags
                        // outside an item, such as the channel's own, are ignored because episode
                        // is null.
                        if ("item".equals(tag)) {
                            episode = new AudioItem(AudioItem.TrackType.FILE, null, null, null);
                        } else if (episode != null && "title".equals(tag)) {
                            // nextText consumes the text and the closing tag, so the loop's next
                            // call continues after the element.
                            episode.title = parser.nextText();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            String type = parser.getAttributeValue(null, "type");
                            // Only an audio enclosure sets the uri. If an item has several, the
                            // last audio one wins.
                            if (type != null && type.startsWith("audio/")) {
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && plain && "item".equals(parser.getName())) {
                        // An item without an audio enclosure is dropped.
                        if (episode.uri != null) {
                            this.items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * The JSON file of one playlist.
     */
    public static class PlaylistStore {

        /**
         * load goes from IDLE to LOADING and then to DONE or FAILED, or stays CANCELLED if
         * cancelled meanwhile. save goes to SAVING and then DONE.
         */
        public enum PlaylistStoreState { IDLE, LOADING, SAVING, CANCELLED, FAILED, DONE }

        // Set to CANCELLED from the main thread; load checks it between steps.
        public volatile PlaylistStoreState state = PlaylistStoreState.IDLE;
        /** The save time of the file. */
        public long lastModifiedMillis;
        /**
         * Set by the saving constructor or by a completed load, and null otherwise.
         */
        private Playlist playlist;

        /** For loading. */
        public PlaylistStore() {
        }

        /** For saving. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a read or parse error throws IOException. */
        public void load(Context context, String fileName) throws IOException {
            this.state = PlaylistStoreState.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole file is read into memory before parsing, and the cancel checks come on
                // either side of the parse.
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Returning here leaves the state CANCELLED and the playlist unset, so on a store
                // made for loading createPlaylist returns null.
                if (this.isCancelled()) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    JSONArray tracks = json.getJSONArray("tracks");
                    List<AudioItem> items = new ArrayList<AudioItem>();
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        // optString with a null fallback turns a missing key into null. This
                        // matches save, where putting a null value leaves the key out.
                        AudioItem item = new AudioItem(PlaylistExpander.trackType(track.getString("type")),
                                track.getString("uri"), track.optString("title", null), track.optString("description", null));
                        item.album = track.optString("album", null);
                        item.artist = track.optString("artist", null);
                        item.year = track.optString("year", null);
                        items.add(item);
                    }
                    if (this.isCancelled()) {
                        return;
                    }
                    Playlist playlist = new Playlist(items);
                    playlist.id = json.optString("id", null);
                    playlist.name = json.optString("name", null);
                    playlist.description = json.optString("description", null);
                    playlist.author = json.optString("author", null);
                    playlist.imageUrl = json.optString("imageUrl", null);
                    playlist.category = json.optString("category", null);
                    playlist.info = json.optString("info", null);
                    playlist.folder = json.optString("folder", null);
                    playlist.audioDir = json.optString("audioDir", null);
                    playlist.coverDir = json.optString("coverDir", null);
                    playlist.artDir = json.optString("artDir", null);
                    playlist.ownerClass = json.optString("ownerClass", null);
                    // The mode names must match the enum constants exactly. A mismatch throws
                    // IllegalArgumentException, which is wrapped in an IOException below along
                    // with JSON errors.
                    playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    playlist.currentIndex = json.getInt("currentIndex");
                    // lastModifiedMillis comes from the savedAt value in the file, not from the
                    // file system's modification time.
                    this.lastModifiedMillis = json.getLong("savedAt");
                    this.playlist = playlist;
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException(e);
                }
                this.state = PlaylistStoreState.DONE;
            } finally {
                // A load that ends by an exception is no longer loading.
                if (this.state == PlaylistStoreState.LOADING) {
                    this.state = PlaylistStoreState.FAILED;
                }
            }
        }

        public void save(Context context, String fileName) throws IOException {
            this.state = PlaylistStoreState.SAVING;
            // Requires a playlist from the saving constructor or from a completed load.
            Playlist playlist = this.playlist;
            byte[] data;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // Track types are written in lower case; trackType upper-cases them again on
                    // load.
                    track.put("type", item.type.name().toLowerCase(Locale.US));
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("category", playlist.category);
                json.put("info", playlist.info);
                json.put("folder", playlist.folder);
                json.put("audioDir", playlist.audioDir);
                json.put("coverDir", playlist.coverDir);
                json.put("artDir", playlist.artDir);
                json.put("ownerClass", playlist.ownerClass);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                this.lastModifiedMillis = System.currentTimeMillis();
                // The save time goes both into the file and into lastModifiedMillis, so the store
                // reports the same time after save as after loading that file.
                json.put("savedAt", this.lastModifiedMillis);
                json.put("tracks", tracks);
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The JSON is fully built before the file is opened. openFileOutput in MODE_PRIVATE
            // truncates the existing file, so a JSON error leaves the old content in place.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            this.state = PlaylistStoreState.DONE;
        }

        /** The loaded playlist, or the one given for saving. */
        public Playlist createPlaylist(Context context) {
            // Returns null until a load completes, and after a cancelled or failed load on a store
            // made for loading.
            return this.playlist;
        }

        public boolean isLoading() {
            // These checks read the volatile state field, so another thread can poll them while
            // load or save runs.
            return this.state == PlaylistStoreState.LOADING;
        }

        public boolean isSaving() {
            return this.state == PlaylistStoreState.SAVING;
        }

        public boolean isCancelled() {
            return this.state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == PlaylistStoreState.FAILED;
        }
    }
}
