/*
 * Launches the app and waits until the portal has answered a version check and the login button
 * shows, then gives it half a second more. It then prints the portal address with the screen text
 * and draws the window into target/screen.png, which NATIVE graphics mode renders as real pixels.
 */
package br.com.raldatix.plus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as its host would: the stand-in portal, then MainActivity; prints and pictures the first screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppDriver {
    @Test
    public void start() throws Exception {
        launch();
        waitUntil("the version check", () -> PORTAL.versionChecks > 0 && shows("Entrar no app"));
        long settle = System.currentTimeMillis() + 500;
        waitUntil("the screen", () -> System.currentTimeMillis() > settle);
        System.out.println("Portal: " + PORTAL.address + "\n" + texts());
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
