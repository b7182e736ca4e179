/*
 * Opens whichever activity the manifest marks as the launcher and lets it run for about eight
 * seconds of real and looper time. It then saves the activity's window, and any dialog still
 * showing, as PNG files. It runs as a JUnit test so that Robolectric supplies the Android runtime.
 */
package us.wellevia.pathfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): opens the app as Android's launcher does, lets its downloads finish and
 * saves what it shows under target/. Run by the start command alone, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // 80 rounds of a 100 ms sleep plus 100 ms of looper time let downloads finish and their
        // posted UI work run.
        for (int i = 0; i < 80; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        save(activity.getWindow().getDecorView(), "target/screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog returns null when no dialog was shown, and a dismissed dialog is
        // skipped.
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), "target/dialog.png");
        }
    }

    private static void save(View view, String file) throws Exception {
        // The view must be laid out, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Needs the target/ directory to exist; try-with-resources closes the file even if
        // compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
