/*
 * Opens the Audio377540 screen and checks its title and its two rows against the string resources.
 * It then gives the Robolectric retriever metadata for the screen's first asset track and selects
 * a context menu item with group 6 and item id 0. Once screen.showingTrackInfo is set, it checks
 * that the latest dialog shows the row's title and description together with the artist, album and
 * year tags given to the retriever.
 */
package com.rensalia.janetjacksonmadefornow;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio377540Test {
    @Before
    public void setUp() {
        Host.install();
    }

    @Test
    public void opensWithItsTwoRowsAndItsOwnHelpersShowAnAssetsTags() throws Exception {
        Audio377540 screen = Robolectric.buildActivity(Audio377540.class).setup().get();
        Host.settle(2000);
        assertEquals(screen.getString(R.string.Audio377540_activity_title), String.valueOf(screen.getTitle()));
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        String[] titles = screen.getResources().getStringArray(R.array.Audio377540_track_titles);
        assertEquals(titles[1], text(recycler.getChildAt(1), R.id.row_title));

        // The tags that track1.mp3 carries, given to the stand-in retriever for that asset's bytes in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio377540/track1.mp3")) {
            // Built from the same descriptor, offset and length as the asset, so the key matches
            // the one the transform gives to the asset's bytes.
            DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Tones");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Playlist Two Samples");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        // Item id 0 is row 0, because the row index is the item id that PlaylistAdapter gives to
        // its entries.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // Waits in 100 ms steps, at most 100 of them, because the tags are read on another thread.
        for (int i = 0; i < 100 && !screen.showingTrackInfo; i++) {
            Host.settle(100);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("Placeholder Tones", text(info, R.id.artist_text));
        assertEquals("Playlist Two Samples", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio377540_track_descriptions)[0],
                text(info, R.id.description_text));
    }

    private static String text(View parent, int id) {
        // A missing view ends the test with a NullPointerException instead of an assertion
        // message.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
