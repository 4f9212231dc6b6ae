/*
 * Opens one screen of the app under Robolectric from a plain main method and prints what it shows.
 * main passes its arguments on as system properties, runs the start method through JUnit, and
 * exits with 0 or 1. start builds the activity by its class name and waits for it to settle. It
 * then advances the main looper frame by frame until the list has rows, and prints the title, each
 * row and the now-playing text.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test; surefire does not pick it up): opens one screen in Robolectric, which stands in for the phone,
 * and prints what it shows. Arguments: the screen's class name (default Audio377525) and, optionally, a track index that
 * is handed to the screen as its AutoPlayTrack launch extra.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the arguments travel as system properties.
        System.setProperty("start.screen", args.length > 0 ? args[0] : "Audio377525");
        System.setProperty("start.track", args.length > 1 ? args[1] : "-1");
        // Failures are printed with their traces, and the exit code is 1 if any failure occurred.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("start.screen", "Audio377525");
        // A negative track, the default -1, means no AutoPlayTrack extra is sent.
        int track = Integer.parseInt(System.getProperty("start.track", "-1"));
        Host.install();
        // The screen is named without a package and resolved in this class's package; a name that
        // is not an Activity fails asSubclass with a ClassCastException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (track >= 0) intent.putExtra("AutoPlayTrack", track);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle(3000);
        // The list is laid out in a frame, which Robolectric runs when its clock moves, not by the wall clock that
        // settle stops on: move it on, a frame at a time, until the list is laid out.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // At most 100 frames are advanced, so a list that never lays out prints no rows instead of
        // looping forever.
        for (int frame = 0; frame < 100 && (recycler.isLayoutRequested() || recycler.getChildCount() == 0); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        // Searched from the window's decor view, so a track title outside the activity's content
        // view is also found.
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing view prints as "", so screens without these ids still print every line.
        return view == null ? "" : String.valueOf(view.getText());
    }
}
