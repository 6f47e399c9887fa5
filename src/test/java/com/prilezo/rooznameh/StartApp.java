package com.prilezo.rooznameh;

import static com.prilezo.rooznameh.AppRunner.*;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: runs the app as the launcher does under Robolectric, with the feed server
 * replacement, prints what the main screen shows and writes its screenshot to target/main-screen.png.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        startFeedServer();
        try {
            MainActivity activity = launch().get();
            View window = activity.getWindow().getDecorView();
            Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            // the covers load through Fresco after the grid shows, and fade in from their first draw
            for (int draw = 0; draw < 2; draw++) {
                idleFor(1000);
                window.draw(new Canvas(screenshot));
            }
            try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Header: " + header(activity));
            Spinner spinner = activity.findViewById(R.id.date_spinner);
            for (int i = 0; i < spinner.getCount(); i++)
                System.out.println((i == spinner.getSelectedItemPosition() ? "Date * " : "Date   ")
                        + ((Cursor) spinner.getItemAtPosition(i)).getString(1));
            for (String row : rows(activity))
                System.out.println("Newspaper: " + row);
            System.out.println("Screenshot: target/main-screen.png");
        } finally {
            stopFeedServer();
        }
    }
}
