/*
 * Launches whatever activity the app's manifest names as its launcher under Robolectric with
 * native graphics, and saves its first screen as a PNG. The launch intent supplies the class, and
 * the controller runs it through setup. The main looper is drained so that work posted during
 * start-up has run. The decor view is then drawn into a bitmap of its own size and compressed to
 * the file.
 */
package info.galranix.games.android.sudoku;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game on the Robolectric host: launches the manifest's launcher activity, lets the
 * main looper run, and writes what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The launch intent's component gives the launcher's class name, so the test follows the
    // manifest rather than naming an activity.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<?> launcher = Class.forName(launch.getComponent().getClassName());
    View screen = Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch)
        .setup().get().getWindow().getDecorView();
    // Work posted to the main looper during setup only runs when the test idles it, so the frame
    // would otherwise miss it.
    shadowOf(Looper.getMainLooper()).idle();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and FileOutputStream throws if the target
    // directory does not exist.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
