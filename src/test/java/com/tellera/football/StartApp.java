/*
 * The README's start command, not part of the test run: starts the app from its launcher activity
 * under Robolectric, prints the address the web view loaded and writes a phone-sized picture of
 * the screen to target/screen.png.
 */
package com.tellera.football;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final WebView web = (WebView) MainActivityTest.find(activity, view -> view instanceof WebView);
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        final View root = activity.getWindow().getDecorView();
        final Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png, " + screen.getWidth() + "x" + screen.getHeight());
    }
}
