/*
 * Runs Activity2 under Robolectric with a camera shadow that acts like a device: it hands out
 * copied parameters, offers a negative colour effect and refuses unsupported focus modes. The main
 * test fires the surface callbacks by hand, then polls in real time while idling the main looper.
 * It turns vibrator patterns, sound, camera effects, ghost pixels and the ad dialog into an
 * ordered list of events, which must match one fixed sequence. Other tests check that back
 * finishes the activity after an ad, or at once, and that Viewing still draws when every bitmap
 * decode fails.
 */
package us.wellevia.pathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * DeviceCamera replaces the default camera shadow for each test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Activity2Test.DeviceCamera.class)
public class Activity2Test {
    /**
     * Pixel colours that count as a drawn ghost; ghostDrawn compares the centre column against
     * them exactly.
     */
    private static final int[] GHOST_COLOURS = {0xFFE0E0FF, 0xFFE0FFE0, 0xFFFFE0E0, 0xFFFFFFE0, 0xFFE0FFFF, 0xFFFFE0FF};

    /** The host's part: a back camera 0 and sounds that play. */
    @Before
    public void device() {
        // Camera 0 with default info, whose facing value of 0 is the back camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Every data source reports a 400 ms duration and no preparation delay, so players can
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // The static effects list outlives each test, so it is emptied before each one.
        DeviceCamera.effects.clear();
    }

    /**
     * A device's camera: each getParameters() is a copy, with a negative effect and continuous video
     * focus but not picture focus; it refuses an unsupported focus mode and keeps the effects set.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Each colour effect passed to setParameters, in call order; copy-on-write lets the test
         * thread read the list while other threads add to it.
         */
        static final List<String> effects = new CopyOnWriteArrayList<>();
        @RealObject
        private Camera camera;

        @Implementation
        protected Camera.Parameters getParameters() {
            // Builds a fresh Parameters object on each call, so a caller's changes reach the
            // camera only through setParameters.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
            // Adds effect=none with none and negative supported, and limits focus modes to auto
            // and continuous-video, so picture focus is not offered.
            copy.unflatten("effect=none;effect-values=none,negative;" + super.getParameters().flatten()
                    + ";focus-mode-values=auto,continuous-video");
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Rejects a focus mode that is not in the supported list, such as continuous-picture.
            if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
                throw new RuntimeException("setParameters failed");
            }
            // Recorded only after the focus check, so a refused call adds no effect.
            effects.add(parameters.getColorEffect());
            super.setParameters(parameters);
        }
    }

    /**
     * Reads a private field by reflection: from the instance, or as a static field when a Class is
     * passed.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /**
     * Draws the view into a bitmap of its own size and scans only the centre column for an exact
     * ghost colour.
     */
    private static boolean ghostDrawn(Viewing viewing) {
        Bitmap bitmap = Bitmap.createBitmap(viewing.getWidth(), viewing.getHeight(), Bitmap.Config.ARGB_8888);
        viewing.draw(new Canvas(bitmap));
        int[] column = new int[bitmap.getHeight()];
        // Offset 0, stride 1 and width 1 copy one pixel per row, taken at x = width / 2, into
        // column.
        bitmap.getPixels(column, 0, 1, bitmap.getWidth() / 2, 0, 1, bitmap.getHeight());
        for (int pixel : column) {
            for (int colour : GHOST_COLOURS) {
                if (pixel == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void scannerRunsItsTickCycleAndPauseStopsIt() throws Exception {
        // setup() runs the lifecycle; the loop below then calls each surface callback on the
        // view's holder by hand, using the view's size.
        ActivityController<Activity2> controller = Robolectric.buildActivity(Activity2.class).setup();
        Activity2 activity = controller.get();
        Viewing viewing = (Viewing) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = viewing.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(viewing).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, viewing.getWidth(), viewing.getHeight());
        }
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // The three patterns, each repeated from index 0, are named slow, medium and fast.
        List<long[]> patterns = Arrays.asList(new long[] {0, 500, 500}, new long[] {0, 300, 300}, new long[] {0, 100, 100});
        String[] names = {"slow", "medium", "fast"};

        List<String> events = new ArrayList<>();
        String vibration = "stop";
        boolean ghost = false;
        // The loop ends once slow has been seen twice, after a full cycle and the start of the
        // next, or gives up after 42 s of real time.
        long end = System.currentTimeMillis() + 42000;
        while (Collections.frequency(events, "slow") < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            String now = "stop";
            // Runs only while the vibrator is vibrating; a pattern matching none of the three, or
            // a repeat other than 0, leaves now as stop.
            for (int i = 0; i < 3 && vibrator.isVibrating(); i++) {
                if (Arrays.equals(patterns.get(i), vibrator.getPattern()) && vibrator.getRepeat() == 0) {
                    now = names[i];
                }
            }
            // Only changes are recorded, so a steady state adds one event, not one per poll.
            if (!now.equals(vibration)) {
                events.add(vibration = now);
            }
            MediaPlayer player = (MediaPlayer) field(activity, "mPlayer");
            // Sound is recorded once, the first time the mPlayer field holds a playing player.
            if (player != null && player.isPlaying() && !events.contains("sound")) {
                events.add("sound");
            }
            if (DeviceCamera.effects.contains("negative") && !events.contains("negative")) {
                events.add("negative");
            }
            // ghost flips each time the centre column changes state, recording ghost and then no
            // ghost.
            if (ghostDrawn(viewing) != ghost) {
                ghost = !ghost;
                events.add(ghost ? "ghost" : "no ghost");
            }
            Dialog ad = ShadowDialog.getLatestDialog();
            if (ad != null && ad.isShowing() && !events.contains("ad")) {
                // The scanner's ad dialog must show this ad unit id.
                assertEquals("ca-app-pub-0000000000000000/0000000000", Activity1Test.kind(ad));
                events.add("ad");
            }
        }
        // One full cycle in this order: the three speeds, sound, the negative effect, ghost on and
        // off, the ad, a stop, then slow again.
        assertEquals(Arrays.asList("slow", "medium", "fast", "sound", "negative", "ghost", "no ghost", "ad", "stop", "slow"), events);

        // Eleven setParameters calls that alternate none and negative, starting and ending with
        // none.
        assertEquals(Arrays.asList("none", "negative", "none", "negative", "none", "negative", "none", "negative", "none", "negative", "none"), DeviceCamera.effects);

        MediaPlayer player = (MediaPlayer) field(activity, "mPlayer");
        Thread loop = (Thread) field(activity, "vibrateThread");
        // Pausing must end the vibrate thread within 2 s, release the player into the END state
        // and stop the vibrator.
        controller.pause();
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void backFinishesTheScannerAfterAnAdOrAtOnceBeforeTheAdsTime() throws Exception {
        ActivityController<Activity2> controller = Robolectric.buildActivity(Activity2.class).setup();
        Activity2 activity = controller.get();
        // The first back shows the interstitial.
        activity.onBackPressed();
        assertEquals("ca-app-pub-0000000000000000/0000000000", Activity1Test.latest());
        activity.onBackPressed(); // the interstitial is used up while it is open: the Unity video
        assertEquals("video", Activity1Test.latest());
        // Dismissing the video dialog is what finishes the activity.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause();

        // In a fresh activity, dismissing whichever ad back shows finishes it.
        controller = Robolectric.buildActivity(Activity2.class).setup();
        controller.get().onBackPressed();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause();

        // This class has no @After to restore t, so it is saved and restored here.
        long adsTime = Activity1.t;
        Activity1.t = Long.MAX_VALUE; // before the ads' time, back leaves at once
        controller = Robolectric.buildActivity(Activity2.class).setup();
        controller.get().onBackPressed();
        // Restored before the assertion, so a failing assertion still leaves t unchanged for other
        // tests.
        Activity1.t = adsTime;
        assertTrue(controller.get().isFinishing());
        controller.pause();
    }

    /** A device out of memory: each resource decode fails. */
    @Implements(BitmapFactory.class)
    public static class NoMemory extends ShadowNativeBitmapFactory {
        /**
         * This decodeResource overload throws OutOfMemoryError on every call, so Viewing gets none
         * of its bitmaps.
         */
        @Implementation
        protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
            throw new OutOfMemoryError();
        }
    }

    @Test
    @Config(shadows = NoMemory.class)
    public void scannerWithoutItsBitmapsStillDraws() throws Exception {
        // Built directly, outside any activity, so only the view's own drawing runs.
        Viewing viewing = new Viewing(RuntimeEnvironment.getApplication());
        viewing.setStage(2);
        Bitmap screen = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        FutureTask<Void> draw = new FutureTask<>(() -> viewing.draw(new Canvas(screen)), null);
        // A daemon thread, so a draw that hangs does not keep the JVM alive after the timeout.
        Thread drawing = new Thread(draw);
        drawing.setDaemon(true);
        drawing.start();
        draw.get(5, TimeUnit.SECONDS); // a draw that never ends times out
        // The 1x1 screen stays fully transparent (0).
        assertEquals(0, screen.getPixel(0, 0));
    }
}
