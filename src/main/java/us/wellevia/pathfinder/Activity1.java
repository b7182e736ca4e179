/*
 * Runs the app's start screen: it sets up interstitial and Unity video ads plus analytics, then,
 * on first launch or by coin flip, fetches a short promo text and image to offer another app in a
 * dialog, and otherwise shows a rating dialog or an ad. The scan button checks the camera
 * permission before opening Activity2. After the threshold t, a row of up to four icons advertises
 * apps from a fixed list that are not installed. A remote JSON catalogue and its images then
 * replace those icons. Network work runs in AsyncTasks whose onPostExecute callbacks update shared
 * list fields on the UI thread.
 */
package us.wellevia.pathfinder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity1 extends Activity {

    public static final String startapp = "YOUR_STARTAPP_APP_ID";
    public static final String appnext = "YOUR_APPNEXT_PLACEMENT_ID";

    /**
     * Appended to the message of the info dialog opened by the second button.
     */
    public static final String urlPOLICY = "https://justpaste.it/15y75";

    /**
     * Parallel to imgs: packs[i] is shown with drawable imgs[i], so both arrays must keep the same
     * length and order, because runHouseAds4Icons walks packs.length and indexes imgs with the
     * same i.
     */
    private static final String[] packs = {
            "us.appmaker.fakecallfromhotgirl",
            "us.zoom.appmaker",
            "us.clapfinder.funnythings",
            "us.appmaker.thermometer",
            "us.appmaker.fakemoneydetector",
            "us.appmaker.voicechanger",
            "us.clapflashlight.funnythings2",
            "us.appmaker.fakecall",
            "us.whistlefinder.funnythings"};

    private static final int[] imgs = {
            R.drawable.callgirl,
            R.drawable.zoom,
            R.drawable.clapfind,
            R.drawable.thermometer,
            R.drawable.money,
            R.drawable.voicechanger,
            R.drawable.clapflash,
            R.drawable.fakecall,
            R.drawable.whistlefind
    };

    // Ads and house ads are only shown after this timestamp (ms)
    public static long t = 1580803200000L;

    /**
     * URLTXT is read by DownloadTask for the promoted package name, and URLIMAGE by DownloadTask2
     * for the promo picture.
     */
    String URLIMAGE = "http://promo.example/makefunads.png";
    String URLTXT = "http://promo.example/makefunads.html";

    /**
     * Catalogue read by DownloadDataFromInternet through JsonParser.
     */
    public static String URL = "http://catalog.example/house/house.txt";

    /**
     * Keys into the catalogue JSON: PREFS_PACKAGES[i] and PREFS_IMAGES[i] form one entry, and the
     * count of four matches imgsViews and the images array of DownloadImagesFromInternet.
     */
    public static final String[] PREFS_PACKAGES = {"pack1", "pack2","pack3","pack4"};
    public static final String[] PREFS_IMAGES = {"image1", "image2","image3","image4"};

    /**
     * Both refer to this instance; the inner tasks cast context back to Activity to call
     * isFinishing.
     */
    Context context = this;
    Activity activity  = this;

    private InterstitialAd mInterstitialAd;

    /**
     * Four icon slots bound in runHouseAds4Icons; index 4 and above never get a view.
     */
    private ImageView[] imgsViews = new ImageView[4];
    /**
     * Parallel lists of apps to promote and their icons. Click listeners read packsNotInstalled
     * when clicked, not when created, so after changeIcons swaps in a new list, earlier listeners
     * open the new entries.
     */
    private ArrayList<String> packsNotInstalled = new ArrayList<>();
    private ArrayList<Integer> imgsNotInstalled = new ArrayList<>();

    /**
     * packages and packagesImagesURL are filled by DownloadDataFromInternet, packagesDrawables by
     * DownloadImagesFromInternet with matching indices, and packagesDrawablesNotInstalled by
     * changeIcons in step with packsNotInstalled.
     */
    public List<String> packages = new ArrayList<>();
    public List<Bitmap> packagesDrawables = new ArrayList<>();
    public List<Bitmap> packagesDrawablesNotInstalled = new ArrayList<>();
    public List<String> packagesImagesURL = new ArrayList<>();

    private Animation animation;
    private Animation animation2;
    private LinearLayout adLayout;

    SharedPreferences prefs;

    /**
     * Does nothing before t. A loaded interstitial wins; otherwise the Unity "video" placement is
     * shown only if it is ready and its content type is SHOW_AD. With a null listener, nothing
     * runs after the ad ends.
     */
    private void showAds(){
        if(System.currentTimeMillis() > t) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else if (UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ShowAdPlacementContent showAdPlacementContent = (ShowAdPlacementContent) placementContent;
                    showAdPlacementContent.show(this, null);
                }
            }
        }
    }


    /**
     * After t with a ready SHOW_AD video placement, the ad plays and the activity finishes only
     * from onAdFinished, whatever the finish state. Every other path uses the default back
     * behaviour. The interstitial is not used here.
     */
    @Override
    public void onBackPressed()
    {
        if(System.currentTimeMillis() > t) {
            if (UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ShowAdPlacementContent showAdPlacementContent = (ShowAdPlacementContent) placementContent;
                    showAdPlacementContent.show(this, new IShowAdListener() {
                        @Override
                        public void onAdStarted(String s) {

                        }

                        @Override
                        public void onAdFinished(String s, UnityAds.FinishState finishState) {
                            Activity1.this.finish();
                        }
                    });
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true below API 23, where runtime permissions do not exist, and also when context or
     * permissions is null or the array is empty. Otherwise it returns false at the first
     * permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Request code 1 comes from the scan button. The check re-reads the live permission state
     * instead of grantResults. If access is granted, Activity2 opens; a denial or any other code
     * shows an ad instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && hasPermissions(context, permissions)) {
            startActivity(new Intent(getApplicationContext(), Activity2.class));

        } else {
            showAds();
        }
    }

    /**
     * mInterstitialAd must be created before any path that reaches showAds, which dereferences it,
     * and prefs must be assigned before the "one" flag is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // The onAdClosed listener reloads the ad, so each later showAds call can find a fresh
        // interstitial.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        UnityMonetization.initialize(this, "YOUR_UNITY_GAME_ID", null, false);

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, "YOUR_FLURRY_API_KEY");

        // Private preferences file named after the package; it holds the first-launch flag "one"
        // and the "rating" flag, which defaults to true.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        setContentView(R.layout.activity12);
        // Later launches flip a coin: on heads, the rating dialog shows if "rating" is true, else
        // an ad; on tails, a second flip picks an ad or DownloadTask. So with rating on, each of
        // ad and DownloadTask gets about a quarter of launches; with rating off, ads get about
        // three quarters.
        if(prefs.getBoolean("one",false)){
            boolean rating = prefs.getBoolean("rating", true);

            if(new Random().nextBoolean()){
                if(rating){
                    MyRatingRequest myDialogFragment = new MyRatingRequest();
                    myDialogFragment.showDialog(Activity1.this);
                } else {
                    showAds();
                }
            } else {
                if(new Random().nextBoolean()){
                    showAds();
                } else{
                    DownloadTask downloadTask = new DownloadTask(getApplicationContext());
                    downloadTask.execute();
                }
            }
        } else{
            // The first launch always runs the promo download and then sets "one", so the flip
            // above applies from the second launch on.
            DownloadTask downloadTask = new DownloadTask(getApplicationContext());
            downloadTask.execute();
            // commit writes synchronously, so the flag is stored before onCreate continues.
            prefs.edit().putBoolean("one", true).commit();
        }

        ImageView scanButton = (ImageView) findViewById(R.id.imageView1);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Above LOLLIPOP_MR1 means API 23 or later, where the camera permission must be
                // granted at runtime; code 1 ties the request to onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    String[] permissions = new String[]{Manifest.permission.CAMERA};
                    if (!hasPermissions(context, permissions)) {
                        requestPermissions(permissions, 1);
                    } else {
                        startActivity(new Intent(getApplicationContext(), Activity2.class));}
                } else {
                    startActivity(new Intent(getApplicationContext(), Activity2.class));
                }
            }
        });


        ImageView infoButton = (ImageView) findViewById(R.id.imageView2);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Not cancelable, so only the positive button closes it, and that button also
                // calls showAds.
                new AlertDialog.Builder(context)
                        .setTitle("Path finder")
                        .setMessage("App pretends to find a path where someone has been walking before you.\n\n" +
                                "Privacy policy: " + urlPOLICY)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showAds();
                            }})
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        final ImageView moreButton = (ImageView) findViewById(R.id.imageView3);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAds();
            }
        });

        // Before t, the icon row is never set up, so animation, adLayout and imgsViews stay
        // unassigned. changeIcons depends on them and is reached only through runHouseAds4Icons.
        if(System.currentTimeMillis() > t) {
            runHouseAds4Icons();
        } else {
            moreButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Installed means the package manager knows the name; NameNotFoundException is read as not
     * installed.
     */
    public boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Start time of the catalogue fetch; DownloadImagesFromInternet compares against it to decide
     * when to swap icons.
     */
    public long runTime;

    /**
     * Keeps the fixed apps that are not installed, fills at most four slots in that order, and
     * starts the entry animation once when there is at least one. If the entries at indices 0 and
     * 2 are installed, seven remain and the slots show entries 1, 3, 4 and 5. The remote catalogue
     * fetch starts last.
     */
    private void runHouseAds4Icons(){
        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation);
        animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation2);

        adLayout = (LinearLayout) findViewById(R.id.adLayout);

        imgsViews[0] = (ImageView) findViewById(R.id.ad1);
        imgsViews[1] = (ImageView) findViewById(R.id.ad2);
        imgsViews[2] = (ImageView) findViewById(R.id.ad3);
        imgsViews[3] = (ImageView) findViewById(R.id.ad4);

        for(int i=0; i<packs.length; i++){
            if(!isAppInstalled(packs[i])){
                packsNotInstalled.add(packs[i]);
                imgsNotInstalled.add(imgs[i]);
            }
        }
        for(int i=0; i<packsNotInstalled.size(); i++){
            if(i==0){
                adLayout.startAnimation(animation);
            }
            if(i<imgsViews.length){
                imgsViews[i].setVisibility(View.VISIBLE);
                imgsViews[i].setImageResource(imgsNotInstalled.get(i));
                final int position = i;
                // Opens the store page; if no activity can handle the market link, the exception
                // falls back to an ad.
                imgsViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=" + packsNotInstalled.get(position)));
                            activity.startActivity(i);
                        } catch (Exception e) {
                            showAds();
                        }
                    }
                });
            }
        }
        runTime = System.currentTimeMillis();
        new DownloadDataFromInternet().execute("");
    }

    /**
     * Its fields are static, so all instances share them. Each call resets them, sends an empty
     * POST, joins the response lines and parses the result. If the download fails, inputStream
     * stays null and reading throws, which is swallowed. Then parsing the empty string throws
     * JSONException and the method returns null.
     */
    static class JsonParser {
        static InputStream inputStream = null;
        static JSONObject jObj = null;
        static String json = "";

        public JSONObject getJSONFromUrl(String url) {
            // Download the URL content; a failed download leaves no earlier catalogue behind
            inputStream = null;
            jObj = null;
            json = "";
            try {
                // defaultHttpClient
                DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                inputStream = httpEntity.getContent();

            } catch (Exception e) {
            }

            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                json = sb.toString();

            } catch (Exception e) {
            }

            // try parse the string to a JSON object
            try {
                jObj = new JSONObject(json);
            } catch (JSONException e) {
            }
            return jObj;
        }
    }

    /**
     * Reads the catalogue off the UI thread and returns true only when all four package and image
     * keys are present and non-empty.
     */
    private class DownloadDataFromInternet extends AsyncTask<String, String, Boolean> {// Boolean - return value of doInBackground

        @Override
        protected Boolean doInBackground(String... params) {

            JsonParser jParser = new JsonParser();

            // Getting JSON from URL
            JSONObject json = jParser.getJSONFromUrl(URL);
            packages.clear();
            packages = new ArrayList<>();
            if(json!=null){
                try {
                    for(int i=0; i<PREFS_PACKAGES.length; i++){

                        // A missing key makes getString throw JSONException, which returns false.
                        // An empty value also returns false, but entries added before it stay. For
                        // example, if image2 is empty, packages holds two names, packagesImagesURL
                        // holds one URL, and the result is false.
                        String packagesStart=json.getString(PREFS_PACKAGES[i]);
                        if (packagesStart==null || packagesStart.equals(""))return false;
                        packages.add(packagesStart);

                        String imageStart=json.getString(PREFS_IMAGES[i]);
                        if (imageStart==null || imageStart.equals(""))return false;
                        packagesImagesURL.add(imageStart);
                    }
                    return true;
                } catch (JSONException e) {
                    return false;
                }
            }else{
                return false;
            }
        }

        //Once JSON is downloaded
        @Override
        protected void onPostExecute(Boolean result) {
            //Download the icons of the listed packages
            if(result) {
                // The image download starts only after a complete catalogue, and only while the
                // activity is not finishing.
                if(!activity.isFinishing()) {
                    DownloadImagesFromInternet downloadImagesFromInternet = new DownloadImagesFromInternet();
                    downloadImagesFromInternet.execute("");
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Downloads one icon per catalogue slot, but only for packages not installed. Slots for
     * installed apps or empty URLs stay null. It calls packagesImagesURL.get(i) for i up to 3, so
     * the list needs at least four entries, which a true catalogue result ensures.
     */
    class DownloadImagesFromInternet extends AsyncTask<String, String, String> {

        Bitmap images[] = new Bitmap[4];

        @Override
        protected String doInBackground(String... params) {
            for(int i=0; i<images.length; i++){

                String url = packagesImagesURL.get(i);
                if(!url.equals("")) {
                    if (!isAppInstalled(packages.get(i))) {
                        images[i] = getBitmapFromURL(url);
                    } else {
                        images[i] = null;
                    }
                }
            }
            return "";
        }

        //Once images are downloaded
        @Override
        protected void onPostExecute(String result) {
            try {
                packagesDrawables.clear();
                packagesDrawables = new ArrayList<>();

                // All four slots are copied, nulls included, so index i still lines up with
                // packages.get(i) in changeIcons.
                for (int i = 0; i < images.length; i++) {
                    packagesDrawables.add(images[i]);
                }

                if (packagesDrawables.size() > 0) {
                    if(!activity.isFinishing()) {
                        // If more than 5 s have passed since runTime, icons swap at once;
                        // otherwise they swap after 4 s so the first icons stay visible a while.
                        // For example, with runTime at 1000 ms and now at 3000 ms, 2000 ms have
                        // passed, so the swap is delayed.
                        if (runTime < System.currentTimeMillis() - 5000) {
                            changeIcons();
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    changeIcons();
                                }
                            }, 4000);
                        }
                    }
                }
            } catch (Exception e){}
            super.onPostExecute(result);
        }

    }

    /**
     * Rebuilds the promoted list from the catalogue and plays animation2. After 1400 ms it hides
     * all four slots, then shows one slot per remaining app with its downloaded bitmap and store
     * link, and replays the entry animation. Any exception is swallowed, leaving the row as it
     * was.
     */
    private void changeIcons(){
        try {
            packsNotInstalled.clear();
            imgsNotInstalled.clear();
            packsNotInstalled = new ArrayList<>();
            imgsNotInstalled = new ArrayList<>();

            for (int i = 0; i < packages.size(); i++) {
                if(!isAppInstalled(packages.get(i))) {
                    packsNotInstalled.add(packages.get(i));
                    packagesDrawablesNotInstalled.add(packagesDrawables.get(i));
                }
            }

            // When every catalogue app is already installed, nothing changes and the fixed-list
            // icons stay.
            if (packsNotInstalled.size()>0) {
                adLayout.startAnimation(animation2);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imgsViews[0].setVisibility(View.INVISIBLE);
                        imgsViews[1].setVisibility(View.INVISIBLE);
                        imgsViews[2].setVisibility(View.INVISIBLE);
                        imgsViews[3].setVisibility(View.INVISIBLE);

                        if(!activity.isFinishing()) {
                            // packages has at most four entries on this path, so i stays within
                            // the four slots.
                            for (int i = 0; i < packsNotInstalled.size(); i++) {
                                imgsViews[i].setVisibility(View.VISIBLE);

                                // Zero width with weight 1 splits the row equally among the
                                // visible icons.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                                imgsViews[i].setLayoutParams(layoutParams);

                                // Runs once, after the last visible slot is set up.
                                if (i == packsNotInstalled.size() - 1)
                                    adLayout.startAnimation(animation);
                                if (i < imgsViews.length) {
                                    imgsViews[i].setImageBitmap(packagesDrawablesNotInstalled.get(i));
                                    final int position = i;
                                    imgsViews[i].setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse("market://details?id=" + packsNotInstalled.get(position)));
                                                activity.startActivity(i);
                                            } catch (Exception e) {
                                                showAds();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }, 1400);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns null on any IOException; decodeStream also yields null when the data is not an
     * image.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            java.net.URL url = new java.net.URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * Reads the promo text and takes a package name from it. If that app is not installed,
     * DownloadTask2 fetches the promo image; if it is installed, or parsing fails, or the download
     * fails, the rating dialog shows instead. The context field is the application context used
     * for the package lookup.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;

        public DownloadTask(Context context){
            this.context = context;
        }


        @Override
        protected String doInBackground(String... sUrl) {
            try {
                return downloadUrl(URLTXT);
            } catch (IOException e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // An empty response shows neither the promo nor the rating dialog.
                if(!result.equals("")) {
                    try {
                        // Takes the first space-separated token, then the text after its first
                        // '='. For example, "id=a.b c" gives "a.b". Text without '=' throws an
                        // index exception, which leads to the rating dialog.
                        String packageName = result.split(" ")[0].split("=")[1];
                        if(!isPackageInstalled(packageName,context)) {
                            DownloadTask2 downloadTask = new DownloadTask2(packageName);
                            downloadTask.execute();
                        } else {
                            if(!((Activity)Activity1.this.context).isFinishing()){
                                MyRatingRequest myDialogFragment = new MyRatingRequest();
                                myDialogFragment.showDialog(Activity1.this);
                            }
                        }
                    } catch (Exception e) {
                        if(!((Activity)Activity1.this.context).isFinishing()){
                            MyRatingRequest myDialogFragment = new MyRatingRequest();
                            myDialogFragment.showDialog(Activity1.this);
                        }
                    }
                }
            } else {
                if(!((Activity)Activity1.this.context).isFinishing()){
                    MyRatingRequest myDialogFragment = new MyRatingRequest();
                    myDialogFragment.showDialog(Activity1.this);
                }
            }
        }

        private boolean isPackageInstalled(String packagename, Context context) {
            PackageManager pm = context.getPackageManager();
            try {
                // The GET_ACTIVITIES flag only widens the returned info; presence alone is tested,
                // and NameNotFoundException means absent.
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * Sets a 10 s read and 15 s connect timeout and returns at most the first 800 characters.
         * getInputStream throws IOException for HTTP error codes, so DownloadTask gets null. The
         * stream is closed in finally even when reading fails.
         */
        private String downloadUrl(String myurl) throws IOException {
            InputStream is = null;
            int len = 800;

            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                conn.getResponseCode();
                is = conn.getInputStream();

                return readIt(is, len);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        /**
         * Loops because one read may return fewer characters than asked. It stops at len or at end
         * of stream, so a 300-character body gives 300 characters and a 1000-character body gives
         * the first 800.
         */
        public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            int count = 0;
            int read;
            while (count < len && (read = reader.read(buffer, count, len - count)) != -1) {
                count += read;
            }
            return new String(buffer, 0, count);
        }

    }


    /**
     * Fetches the promo image and shows MyAdvertising only with a decoded bitmap, a package name
     * and an activity that is not finishing.
     */
    private class DownloadTask2 extends AsyncTask<String, Integer, Bitmap> {

        private String packageName;

        public DownloadTask2(String packageName){
            this.packageName=packageName;
        }

        @Override
        protected Bitmap doInBackground(String... sUrl) {
            return getBitmapFromURL(URLIMAGE);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null){
                if(packageName!=null){
                    MyAdvertising myDialogFragment = new MyAdvertising();
                    if(!((Activity) context).isFinishing()){
                        myDialogFragment.showDialog(activity, packageName, result);
                    }
                }
            }
        }

        /**
         * Same download as the outer getBitmapFromURL, which this method hides inside the task.
         */
        public Bitmap getBitmapFromURL(String src) {
            try {
                java.net.URL url = new java.net.URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (IOException e) {
                return null;
            }
        }

    }

}
