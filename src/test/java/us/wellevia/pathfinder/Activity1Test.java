/*
 * Runs Activity1 under Robolectric and serves its promo and catalogue downloads from a local HTTP
 * server, which is started on a free port before each test and stopped after it. Each test first
 * fills the files map, then calls launch(), which points the activity's download URLs at that
 * server before setup runs. Results are read back from the dialogs ShadowDialog recorded and from
 * the intents the shadow activity started. Background downloads are awaited by helpers that sleep
 * and idle the main looper, so dialogs posted from other threads get shown. Activity1.URL is set
 * in serve, and Activity1.t is restored in stop.
 */
package us.wellevia.pathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode gives real pixels, which png() and the centre-pixel check on the catalogue
 * icon depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Activity1Test {
    /**
     * Expected text of an interstitial dialog: the InterstitialAd class shown here puts the ad
     * unit id in its dialog, and kind() returns that text.
     */
    private static final String INTERSTITIAL = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Message of the MyRatingRequest dialog; kind() returns it for that AlertDialog.
     */
    private static final String RATING = "Do you like Path finder? Please rate it.";
    /**
     * The four house-ad views, in the order that assertHouseAds fills them with packages.
     */
    private static final int[] ADS = {R.id.ad1, R.id.ad2, R.id.ad3, R.id.ad4};

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to its response body; any path not put here gets 404, so a test that
     * puts nothing makes every download fail.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    /**
     * Read when the test object is built, before any test body runs, so stop() can undo a test's
     * change to the static Activity1.t.
     */
    private final long adsTime = Activity1.t;

    /** The promo and catalogue servers: the files put in the map, else 404. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body for the 404; a 200 declares exactly body.length bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response, so the client stops waiting for more data.
            exchange.close();
        });
        server.start();
        // The catalogue URL is static, so it must point at this test's server before any activity
        // is built; with no /house.txt in the map, that download gets 404.
        Activity1.URL = url("/house.txt");
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
        Activity1.t = adsTime;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a 16x16 PNG filled with one ARGB colour; catalogueIconsReplaceTheBuiltInOnes reads
     * that colour back from the centre of the icon.
     */
    private static byte[] png(int colour) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void servePromo() {
        // The promo text names a package after id=; the install test expects a market link for
        // com.example.promo.
        files.put("/promo.txt", "id=com.example.promo A promoted app".getBytes());
        files.put("/promo.png", png(0xFFFF7043));
    }

    /**
     * Serves four icons and a JSON catalogue in which image1 to image4 are always present but only
     * pack1 to packN exist, where N = packages; with packages = 3, pack4 is missing.
     */
    private void serveCatalogue(int packages) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 1; i <= 4; i++) {
            // Opaque near-black colours that differ per icon; for example, i = 1 gives 0xFF000001.
            files.put("/house" + i + ".png", png(0xFF000000 + i));
            json.put("image" + i, url("/house" + i + ".png"));
            if (i <= packages) {
                json.put("pack" + i, "com.example.house" + i);
            }
        }
        files.put("/house.txt", json.toString().getBytes());
    }

    /**
     * The URL fields are set on the activity after it is built but before it is created, so the
     * downloads in onCreate already reach the local server; setup() then runs the lifecycle up to
     * visible.
     */
    private Activity1 launch(Intent intent) {
        ActivityController<Activity1> controller = Robolectric.buildActivity(Activity1.class, intent);
        controller.get().URLTXT = url("/promo.txt");
        controller.get().URLIMAGE = url("/promo.png");
        return controller.setup().get();
    }

    /**
     * Same file name and private mode (0) that MyRatingRequest uses when it writes the rating
     * flag.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), 0);
    }

    /**
     * Registers the package with the shadow PackageManager, so the activity finds it installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Waits for the dialog shown after the first {@code shown} ones. */
    private static Dialog waitForDialog(int shown) throws InterruptedException {
        // Polls up to 200 rounds of 25 ms, about 5 s; idling the main looper runs dialogs posted
        // from download threads. If the dialog never appears, get(shown) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 200 && ShadowDialog.getShownDialogs().size() <= shown; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getShownDialogs().get(shown);
    }

    /** The promo, an alert's message, or the ad unit or placement that a stand-in ad shows. */
    static String kind(Dialog dialog) {
        // Checked first: a dialog with an install view counts as the promo.
        if (dialog.findViewById(R.id.install) != null) {
            return "promo";
        }
        // For an AlertDialog, returns the text of its message view, such as RATING or the info
        // text.
        if (dialog instanceof AlertDialog) {
            return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        }
        // Otherwise the first child of the content view is read as a TextView, as
        // InterstitialAd.show() builds it, so its text is the ad unit id.
        return ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    /**
     * Throws NullPointerException when no dialog has been shown yet, because getLatestDialog then
     * returns null.
     */
    static String latest() {
        return kind(ShadowDialog.getLatestDialog());
    }

    /**
     * Consumes the next started intent, so each call checks the next one; that intent must be a
     * view intent for the market details page of packageName.
     */
    private static void assertMarket(Activity activity, String packageName) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + packageName, intent.getDataString());
    }

    @Test
    public void launcherOpensActivity1FullScreenWithItsButtons() {
        // Resolves the launcher entry from the manifest, to check that Activity1 is the activity
        // it opens.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Activity1.class.getName(), launcher.getComponent().getClassName());
        Activity1 activity = launch(launcher);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        for (int id : new int[] {R.id.imageView1, R.id.imageView2, R.id.imageView3}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void firstLaunchShowsThePromoWhoseInstallOpensItsMarketPage() throws Exception {
        servePromo();
        Activity1 activity = launch(null);
        // Index 0 is the first dialog shown in this test; with nothing installed, it must be the
        // promo.
        Dialog promo = waitForDialog(0);
        assertEquals("promo", kind(promo));
        promo.findViewById(R.id.install).performClick();
        assertMarket(activity, "com.example.promo");
        assertFalse(promo.isShowing());
    }

    @Test
    public void promoIconOpensTheMarketPageAndCloseOnlyCloses() {
        // No promo is served here, so the promo dialog is built directly through MyAdvertising
        // with a blank bitmap.
        Activity1 activity = launch(null);
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        new MyAdvertising().showDialog(activity, "com.example.promo", bitmap);
        Dialog promo = ShadowDialog.getLatestDialog();
        promo.findViewById(R.id.icon).performClick();
        assertMarket(activity, "com.example.promo");
        assertFalse(promo.isShowing());

        new MyAdvertising().showDialog(activity, "com.example.promo", bitmap);
        promo = ShadowDialog.getLatestDialog();
        promo.findViewById(R.id.close).performClick();
        assertFalse(promo.isShowing());
        // Close starts nothing: the queue of started intents is empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installedPromoPackageShowsTheRatingRequestInstead() throws Exception {
        servePromo();
        // Once the promoted package counts as installed, the launch shows the rating request where
        // the promo would be.
        install("com.example.promo");
        launch(null);
        assertEquals(RATING, kind(waitForDialog(0)));
    }

    @Test
    public void laterLaunchesShowAnAdOrThePromoAndNoRatingOnceRated() throws Exception {
        servePromo();
        launch(null);
        assertEquals("promo", kind(waitForDialog(0)));
        // The first launch stores one = true in the prefs.
        assertTrue(prefs().getBoolean("one", false));
        // Marks the app as rated, so no later launch may show RATING; each later dialog must be
        // the promo or the interstitial.
        prefs().edit().putBoolean("rating", false).commit();
        for (int i = 1; i <= 10; i++) {
            // Each launch adds exactly one dialog, so the dialog of launch i is at index i.
            launch(null);
            String kind = kind(waitForDialog(i));
            assertTrue(kind, kind.equals("promo") || kind.equals(INTERSTITIAL));
        }
    }

    @Test
    public void ratingRequestOpensTheAppsMarketPageAndStopsTheAsking() throws Exception {
        Activity1 activity = launch(null); // no promo: its download fails
        // With no promo served and no rating stored yet, the first dialog is the rating request.
        AlertDialog rating = (AlertDialog) waitForDialog(0);
        assertEquals(RATING, kind(rating));
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted before the started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertMarket(activity, "us.wellevia.pathfinder");
        // The default of true makes this pass only if the key was written as false.
        assertFalse(prefs().getBoolean("rating", true));

        // Resets the flag, so the negative button can be seen to leave it true.
        prefs().edit().putBoolean("rating", true).commit();
        new MyRatingRequest().showDialog(activity);
        rating = (AlertDialog) ShadowDialog.getLatestDialog();
        rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rating.isShowing());
        // The default of false makes this pass only if the stored value is still true.
        assertTrue(prefs().getBoolean("rating", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanAsksForTheCameraAndOpensTheScannerOnlyOnceGranted() {
        Activity1 activity = launch(null);
        View scan = activity.findViewById(R.id.imageView1);
        // Without the camera permission, the click requests it with request code 1 instead of
        // opening the scanner.
        scan.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Clears the intents started so far, so the denied case can assert that none follows.
        shadowOf(activity).clearNextStartedActivities();

        // A denial shows an interstitial and starts nothing.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(INTERSTITIAL, latest());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Grants the permission in the shadow application, so a later click finds it already held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The click now opens Activity2 without asking again.
        scan.performClick();
        assertEquals(Activity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoShowsTheDescriptionAndPolicyAndItsButtonAnAd() {
        Activity1 activity = launch(null);
        activity.findViewById(R.id.imageView2).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The info text ends with the policy line built from Activity1.urlPOLICY.
        assertTrue(kind(info).endsWith("Privacy policy: " + Activity1.urlPOLICY));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(INTERSTITIAL, latest());
    }

    @Test
    public void moreShowsAnAdAndIsHiddenBeforeItsTime() {
        launch(null).findViewById(R.id.imageView3).performClick();
        assertEquals(INTERSTITIAL, latest());

        // With t at Long.MAX_VALUE, the launch leaves the more button and ad1 invisible; stop()
        // restores t afterwards.
        Activity1.t = Long.MAX_VALUE;
        Activity1 early = launch(null);
        assertEquals(View.INVISIBLE, early.findViewById(R.id.imageView3).getVisibility());
        assertEquals(View.INVISIBLE, early.findViewById(R.id.ad1).getVisibility());
    }

    @Test
    public void adsShowTheInterstitialWhenLoadedElseTheUnityVideo() {
        View more = launch(null).findViewById(R.id.imageView3);
        // loadAd in the InterstitialAd class shown here marks the ad ready at once, so the first
        // click finds it loaded.
        more.performClick();
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertEquals(INTERSTITIAL, kind(interstitial));
        more.performClick(); // used up while it is open
        assertEquals("video", latest());

        interstitial.dismiss(); // its close loads the next one
        shadowOf(Looper.getMainLooper()).idle();
        more.performClick();
        assertEquals(INTERSTITIAL, latest());
    }

    @Test
    public void backShowsTheUnityVideoAndFinishesAfterIt() {
        Activity1 activity = launch(null);
        // Back shows the video and leaves the activity running until the video dialog is
        // dismissed.
        activity.onBackPressed();
        Dialog video = ShadowDialog.getLatestDialog();
        assertEquals("video", kind(video));
        assertFalse(activity.isFinishing());
        video.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Slots at positions at or beyond packages.length must be invisible; each visible slot i must
     * open the market page of packages[i] when clicked.
     */
    private static void assertHouseAds(Activity1 activity, String... packages) {
        for (int i = 0; i < ADS.length; i++) {
            View ad = activity.findViewById(ADS[i]);
            assertEquals(i < packages.length ? View.VISIBLE : View.INVISIBLE, ad.getVisibility());
            if (i < packages.length) {
                ad.performClick();
                assertMarket(activity, packages[i]);
            }
        }
    }

    @Test
    public void builtInHouseAdsShowFourIconsThatOpenTheirMarketPages() {
        Activity1 activity = launch(null);
        // The resource id of the drawable shows which built-in icon fills the first slot.
        assertEquals(R.drawable.callgirl, shadowOf(((ImageView) activity.findViewById(R.id.ad1)).getDrawable()).getCreatedFromResId());
        assertHouseAds(activity, "us.appmaker.fakecallfromhotgirl", "us.zoom.appmaker", "us.clapfinder.funnythings", "us.appmaker.thermometer");
    }

    @Test
    public void installedHouseAdPackageIsLeftOut() {
        // With the first built-in package installed, the other packages move up one slot and a
        // fifth built-in package fills the last slot.
        install("us.appmaker.fakecallfromhotgirl");
        Activity1 activity = launch(null);
        assertEquals(R.drawable.zoom, shadowOf(((ImageView) activity.findViewById(R.id.ad1)).getDrawable()).getCreatedFromResId());
        assertHouseAds(activity, "us.zoom.appmaker", "us.clapfinder.funnythings", "us.appmaker.thermometer", "us.appmaker.fakemoneydetector");
    }

    /** Lets the catalogue download and the icon swap run; true once ad1 changed hands. */
    private static boolean waitForCatalogue(Activity1 activity) throws InterruptedException {
        // The listener on ad1 changes when catalogue icons replace the built-in ones, so comparing
        // it with the original detects the swap.
        View ad1 = activity.findViewById(R.id.ad1);
        View.OnClickListener builtIn = shadowOf(ad1).getOnClickListener();
        // Up to 60 rounds of a 50 ms real sleep plus 200 ms of looper time, so the download thread
        // can finish and its posted delays can elapse.
        for (int i = 0; i < 60 && shadowOf(ad1).getOnClickListener() == builtIn; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return shadowOf(ad1).getOnClickListener() != builtIn;
    }

    @Test
    public void catalogueIconsReplaceTheBuiltInOnes() throws Exception {
        serveCatalogue(4);
        Activity1 activity = launch(null);
        assertTrue(waitForCatalogue(activity));
        Bitmap icon = ((android.graphics.drawable.BitmapDrawable) ((ImageView) activity.findViewById(R.id.ad1)).getDrawable()).getBitmap();
        // The centre pixel of ad1's bitmap is house1's colour, so the downloaded icon is the one
        // shown.
        assertEquals(0xFF000001, icon.getPixel(8, 8));
        assertHouseAds(activity, "com.example.house1", "com.example.house2", "com.example.house3", "com.example.house4");
    }

    @Test
    public void incompleteCatalogueKeepsTheBuiltInIcons() throws Exception {
        // pack4 is missing, so no swap happens and the built-in icons stay.
        serveCatalogue(3);
        Activity1 activity = launch(null);
        assertFalse(waitForCatalogue(activity));
        assertHouseAds(activity, "us.appmaker.fakecallfromhotgirl", "us.zoom.appmaker", "us.clapfinder.funnythings", "us.appmaker.thermometer");
    }

    @Test
    public void installedCataloguePackageIsLeftOut() throws Exception {
        serveCatalogue(4);
        // With house1 installed, only three slots are filled and the fourth is invisible.
        install("com.example.house1");
        Activity1 activity = launch(null);
        assertTrue(waitForCatalogue(activity));
        assertHouseAds(activity, "com.example.house2", "com.example.house3", "com.example.house4");
    }
}
