package com.rensalia.janetjacksonmadefornow;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Before
    public void setUp() {
        Host.install();
    }

    @Test
    public void openingAScreenShowsItsTitleAndPlaylist() {
        Audio377525 screen = Robolectric.buildActivity(Audio377525.class).setup().get();
        Host.settle(2000);
        assertEquals(screen.getString(R.string.Audio377525_activity_title), String.valueOf(screen.getTitle()));
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        TextView title = recycler.getChildAt(1).findViewById(R.id.row_title);
        assertEquals(screen.getResources().getStringArray(R.array.Audio377525_track_titles)[1], title.getText().toString());
    }
}
