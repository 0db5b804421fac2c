/*
 * Starts the app and paints its first window's decor view into a bitmap of the same size, which is
 * saved as a PNG file.
 */
package com.solnobex.edigitalid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;

/** The app's start (README): the stand-in server, then the launcher's activity; a picture of it goes to target/. */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        View screen = startApp().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory. FileOutputStream throws if target/ does
        // not exist, and PNG ignores the quality of 100.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
