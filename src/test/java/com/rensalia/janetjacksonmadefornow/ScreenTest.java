package com.rensalia.janetjacksonmadefornow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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

    @Test
    public void anImageWhoseRatioViewIsNoAncestorIsMeasuredWithoutALimit() {
        Audio377525 screen = Robolectric.buildActivity(Audio377525.class).setup().get();
        AspectRatioImageView image = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioView, "@id/recycler").addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(image);
        int exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        image.measure(exactly, exactly);
        assertEquals(200, image.getMeasuredWidth());
    }
}
