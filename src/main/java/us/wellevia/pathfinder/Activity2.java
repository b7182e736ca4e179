/*
 * Runs a 30-second loop on the camera screen: a background thread wakes once a second and posts a
 * tick to the main thread. There, fixed tick counts cancel or start repeating vibrations, play one
 * of three sounds, and move the Viewing view through its flicker, show-ghost and hide-ghost
 * stages. At the end of each loop, and on back press, an interstitial or a Unity video is shown
 * once the current time is past Activity1.t. onResume starts the ticking, and onPause stops it and
 * ends the sound and vibration.
 */
package us.wellevia.pathfinder;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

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

import java.util.Random;

/**
 * Pantalla de escaneo: ciclo de vibraciones, sonidos y fantasmas sobre la cámara
 */
public class Activity2 extends Activity{
	/**
	 * Vibration timings in milliseconds: no delay, on, then off. Passing repeat index 0 to vibrate
	 * makes each pattern loop until cancel, so the pulses shorten from 500 ms to 300 ms to 100 ms
	 * as the loop nears its end.
	 */
	private long pattern1[] = { 0, 500, 500 };
	private long pattern2[] = { 0, 300, 300 };
	private long pattern3[] = { 0, 100, 100 };
	private Viewing ghostPreview;
	private volatile boolean running = true;
	private volatile Thread vibrateThread;
	private Vibrator vibrator;
	private MediaPlayer mPlayer;
	private InterstitialAd mInterstitialAd;
	/**
	 * Seconds elapsed in the current loop. It is only changed in runnables posted to the main
	 * thread, and it is reset to 0 at 30.
	 */
	private int tick = 0; 
	
	/**
	 * Shows an ad only once the current time is past Activity1.t. It prefers a loaded interstitial
	 * and falls back to a ready Unity "video" placement of type SHOW_AD; otherwise it does
	 * nothing.
	 */
	private void ads() {
		if (System.currentTimeMillis() > Activity1.t) {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			} else if (UnityMonetization.isReady("video")) {
				PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
				if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
					((ShowAdPlacementContent)placementContent).show(Activity2.this, null);			
				}
			}
		}
	}	
	
	@Override
   	public void	onBackPressed	() {
		// Before Activity1.t, back works normally. After it, the screen closes only when the shown
		// ad ends, and if no ad can be shown, back falls through to the default.
		if (System.currentTimeMillis() > Activity1.t) {
			if (mInterstitialAd.isLoaded()) {
				// Replaces the listener set in onCreate, so closing this ad finishes the activity
				// instead of requesting another ad.
				mInterstitialAd.setAdListener(new AdListener() {					
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						
						finish();
					}
				});
				
				mInterstitialAd.show();
			} else if (UnityMonetization.isReady("video")) {
				PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
				if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
					((ShowAdPlacementContent)placementContent).show(Activity2.this, new IShowAdListener() {
						@Override
						public void onAdStarted (String placementId) {
							
						}

						@Override
						public void onAdFinished (String placementId, UnityAds.FinishState state) {
							finish();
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
	
    @Override
   	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);

   		// Must run before setContentView, because the platform rejects window features requested
   		// after content is set.
   		requestWindowFeature(Window.FEATURE_NO_TITLE);
   		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
   		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

   		ghostPreview = new Viewing(Activity2.this);   		
   		
   		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	
		// Requests the first ad here; the listener below requests the next one after each close,
		// so a later ads() call can find one loaded.
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
			
		mInterstitialAd.setAdListener(new AdListener() {			
			@Override
			public void onAdClosed() {
				mInterstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});

		UnityMonetization.initialize(this, "UNITY_GAME_ID", null, false);   		
   		     	
		new FlurryAgent.Builder()
	    	.withLogEnabled(true)
	    	.withCaptureUncaughtExceptions(true)
	    	.build(this, "FLURRY_API_KEY");
   		   		  		
   		setContentView(ghostPreview);

        // Fetched here because the tick runnables use vibrator, and onResume, which starts them,
        // runs after onCreate.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
   	}
    
	/**
	 * Each call starts a new thread that posts one tick per second until running is false or a later
	 * call replaces it. The Handler belongs to the thread that calls this, which is the main thread
	 * via onResume.
	 */
	private void startTicking() {
		// Created on the calling thread, so every posted tick runs there and touches tick,
		// vibrator and mPlayer from that one thread.
		final Handler mHandler = new Handler();
		vibrateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The identity check ends an older thread once a newer startTicking call has
				// replaced vibrateThread.
				while (running && vibrateThread == Thread.currentThread()) {
					try {
						Thread.sleep(1000);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								tick++;

								// Tick 1 stops any vibration left from the previous loop. Ticks 9,
								// 14 and 22 switch to ever faster patterns, cancelling the old one
								// first.
								if (tick == 1) {
									try {
										vibrator.cancel();
									} catch (Exception e) {							
									}
								} else if (tick == 9) {
									try {
										vibrator.vibrate(pattern1, 0);										
									} catch (Exception e) { }
								} else if (tick == 14) {
									try {
										vibrator.cancel();
										vibrator.vibrate(pattern2, 0);
									} catch (Exception e) {							
					                }								
								} else if (tick == 22) {
									try {
										vibrator.cancel();
										vibrator.vibrate(pattern3, 0);
									} catch (Exception e) {											
					                }								
									
									Random generator = new Random();
					               	// nextInt(3) gives 0..2, plus one gives 1..3, and modulo 3
					               	// gives 1, 2 or 0, each equally likely: 1 plays c, 2 plays b
					               	// and 0 plays a.
					               	int randomIndex = (generator.nextInt(3)+1)%3;
					               	
					                // The previous sound's player is released before a new one
					                // replaces it.
					                if (mPlayer != null) {
					                	mPlayer.release();
					                }
					                if (randomIndex == 1) {
					                	mPlayer = MediaPlayer.create(Activity2.this, R.raw.c);
									}  else if (randomIndex == 2) {
										mPlayer = MediaPlayer.create(Activity2.this, R.raw.b);
									} else {
										mPlayer = MediaPlayer.create(Activity2.this, R.raw.a);
									}
					                mPlayer.start();
								
					                if (ghostPreview != null) {
										// Stages 1, 2 and 3 at ticks 22, 25 and 30 make Viewing
										// flicker the camera, show a ghost, then hide it.
										ghostPreview.setStage(1);
									}
								} else if (tick == 25) {
									if (ghostPreview != null) {
										ghostPreview.setStage(2);
									}
								} else if (tick == 30) {
									if (ghostPreview != null) {
										ghostPreview.setStage(3);
									}
									// Resetting to 0 makes the next tick 1 again, so the cycle
									// repeats every 30 seconds.
									tick = 0; 
									
									ads();
								}
							}
						});
					} catch (Exception e) { }
				}
			}
		});
		vibrateThread.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Set before startTicking() so the new thread's loop does not exit at once.
		running = true;
		try {
			startTicking();
		}catch (Exception e) {			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Clearing running stops the loop. The interrupt makes the sleep throw, which is caught, so
		// the loop checks running right away.
		running = false;
		try {
			// Stops playback before releasing. If no sound has been created yet, the call throws
			// and the catch skips the rest.
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}catch (Exception e) {
		}
		if (vibrateThread != null) {
			vibrateThread.interrupt();
		}
		try {
			vibrator.cancel();
		} catch (Exception e) {							
        }
	}
}
