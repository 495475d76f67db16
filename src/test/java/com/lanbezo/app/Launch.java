/*
 * Starts the local AI server, launches the main activity at a 411 by 891 dp configuration and
 * writes the drawn decor view to target/screen.png. Native graphics mode lets the drawing produce
 * real pixels in the bitmap.
 */
package com.lanbezo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: with the AI stand-in running, opens the app as Android's launcher does and writes its screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launch {
    @Test
    public void start() throws Exception {
        Host.useAi();
        View screen = Host.root(Host.launch().get());
        // After setup the view already has its laid-out size, so the bitmap matches the screen.
        // The target directory must exist, or opening the output stream fails.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
