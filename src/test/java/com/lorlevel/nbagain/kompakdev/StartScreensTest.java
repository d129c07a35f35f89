/*
 * Launches each screen, reads its action-bar title and every laid-out row as "title -
 * description", and checks the idle player controls: no track, 0:00 of 0:00, play shown, pause
 * hidden. It prints all of this, then draws the window's decor view into a bitmap and writes it as
 * a PNG under target/screens. Native graphics mode is what makes the drawn bitmap hold real
 * pixels.
 */
package com.lorlevel.nbagain.kompakdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: opens each screen through its launcher intent, prints what it shows
 * and saves a screenshot to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensTest {

    @Before
    public void setUp() {
        Host.bindServices();
    }

    @Test
    public void audio476442ShowsItsFixedPlaylistAndControls() throws Exception {
        List<String> rows = show(Audio476442.class, R.string.Audio476442_activity_title);
        // getChildCount counts attached rows, not adapter items, so this holds only while every
        // title fits on screen at once.
        assertEquals(Host.app().getResources().getStringArray(R.array.Audio476442_track_titles).length, rows.size());
    }

    @Test
    public void audio476459ShowsItsExpandedPlaylistAndControls() throws Exception {
        List<String> rows = show(Audio476459.class, R.string.Audio476459_activity_title);
        // The expanded list yields three rows, and the second row's "title - description" text
        // starts with "Counting".
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).startsWith("Counting"));
    }

    private List<String> show(Class<? extends AppCompatActivity> screen, int titleRes) throws Exception {
        AppCompatActivity activity = Host.launch(screen).get();
        Host.settle(1500);
        // String.valueOf turns a missing title into "null", so the equality check fails instead of
        // throwing.
        String title = String.valueOf(activity.getSupportActionBar().getTitle());
        System.out.println(screen.getSimpleName() + ": " + title);
        assertEquals(activity.getString(titleRes), title);

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
            System.out.println("  row " + (i + 1) + ": " + rows.get(i));
        }

        String trackTitle = text(activity, R.id.track_title);
        String current = text(activity, R.id.time_current);
        String total = text(activity, R.id.time_total);
        System.out.println("  controls: [" + trackTitle + "] " + current + " / " + total + ", play "
                + visibility(activity, R.id.play) + ", pause " + visibility(activity, R.id.pause));
        assertEquals(activity.getString(R.string.no_track), trackTitle);
        // Both times read "0:00" because nothing has been played yet.
        assertEquals("0:00", current);
        assertEquals("0:00", total);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        View root = activity.getWindow().getDecorView();
        // createBitmap throws when the width or height is zero, so the decor view must already
        // have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs leaves existing folders as they
        // are.
        File png = new File("target/screens/" + screen.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png);
        return rows;
    }

    private static String text(AppCompatActivity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String visibility(AppCompatActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
