/*
 * Starts one screen, chosen by the "screen" system property, as Android does. It prints the
 * screen's title and rows, then lays its window out at 1080 by 1920 pixels and draws it into a PNG
 * under target. Native graphics mode is needed so that the drawing produces real pixels.
 */
package com.elvezo.inc.psm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: mvn -B test -Dtest=Start -Dscreen=Audio283842 (or Audio283845, Audio283844).
 * Starts the screen as Android does, prints its rows and writes target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Falls back to Audio283842 when no screen property is given.
        String screen = System.getProperty("screen", "Audio283842");
        Activity activity = new Host().start(screen).get();
        System.out.println(screen + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        for (String row : Host.rows(activity)) {
            System.out.println("  " + row);
        }
        View decor = activity.getWindow().getDecorView();
        // Measures with exact specs, so the window takes the full 1080 by 1920 size whatever its
        // content wants.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Layout must come before drawing, or the views have no size to draw at.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist there.
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }
}
