/*
 * Draws the camera screen: a SurfaceView that runs the camera preview and draws a full-screen
 * scanning bitmap. While ghosts are enabled, it also draws one randomly chosen ghost bitmap at a
 * random height. The surface callbacks open the camera, set its orientation and focus, and prepare
 * a negative-effect parameter set, then release the camera when the surface goes away. setStage,
 * called from Activity2, flickers between the normal and negative parameters and turns ghost
 * drawing on or off.
 */
package us.wellevia.pathfinder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Viewing extends SurfaceView implements SurfaceHolder.Callback {
	Paint paint;
	
	private SurfaceHolder holder;
	/**
	 * Static: a second Viewing overwrites the context, sizes and bitmaps, and every instance
	 * shares one Camera.
	 */
	private static Context context;
   	private Camera.Parameters parameters;
   	/**
   	 * Copy of the camera parameters with a negative or random color effect, prepared in
   	 * surfaceCreated and applied on odd steps of the stage-1 flicker.
   	 */
   	private Camera.Parameters parametersWithNegative;
   	private static Camera mCamera;

   	private boolean showGhosts = false;
   	
   	private Random random = new Random();
   	private static int[] ghostResources = new int[]  { R.drawable.q, R.drawable.e, R.drawable.r, R.drawable.t, R.drawable.u, R.drawable.i };
   	private static Bitmap[] ghostsBitmaps = new Bitmap[ghostResources.length];
   	private static Bitmap scanning;
   	private static int screenWidth;
	private static int screenHeight;
	
	public Viewing(Context ctx) {
		super(ctx);
		context = ctx;
		
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
		
        try {
        	scanning = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p), screenWidth, screenHeight);
    	} catch (OutOfMemoryError e) {
        }
        
        try {
        	// Each ghost is stretched to screen width, with its height scaled by its aspect ratio;
        	// for example, width 1080 gives 1080*256/432 = 640 px. An OutOfMemoryError leaves that
        	// slot null, and onDraw skips null slots.
        	ghostsBitmaps[0] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghostResources[0]), screenWidth, (screenWidth * 256) / 432);
    	} catch (OutOfMemoryError e) {
        }
        try {
        	ghostsBitmaps[1] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghostResources[1]), screenWidth, (screenWidth * 266) / 666);
    	} catch (OutOfMemoryError e) {
        }
        try {
        	ghostsBitmaps[2] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghostResources[2]), screenWidth, (screenWidth * 373) / 555);
    	} catch (OutOfMemoryError e) {
        }
        try {
        	ghostsBitmaps[3] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghostResources[3]), screenWidth, (screenWidth * 367) / 659);
    	} catch (OutOfMemoryError e) {
        }
        try {
        	ghostsBitmaps[4] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghostResources[4]), screenWidth, (screenWidth * 437) / 607);
    	} catch (OutOfMemoryError e) {
        }
        try {
        	ghostsBitmaps[5] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghostResources[5]), screenWidth, (screenWidth * 307) / 555);
    	} catch (OutOfMemoryError e) {
        }
        
        paint = new Paint();           
        paint.setColor(Color.RED);  
        paint.setTextSize(66);  
	}
	
	// Etapa 1: parpadeo de la cámara en negativo; 2: mostrar fantasmas; 3: ocultarlos
	public void setStage(int stage) {
		if (stage == 1) { 
			try {
				// Opens the camera here too, in case surfaceDestroyed has already released it.
				if (mCamera == null) {
	                mCamera = Camera.open();
	                parameters = mCamera.getParameters();
	            	mCamera.setParameters(parameters);
			    }
		    } catch (Exception e) {				
	        }
			
			
			if (mCamera != null) {
				mCamera.getParameters().getSupportedColorEffects();
				
				// Hacer TwinkleTwinkle
				new Thread(new Runnable() {
	                public void run() {
	                	// Ten steps 300 ms apart, about 3 seconds: odd steps apply the negative
	                	// set and even steps the normal set, so step 10 leaves the preview normal.
	                	for (int i = 1; i <= 10; i++) {
	                		try {
		                		try {										
									Thread.sleep(300);
								} catch (Exception e) { }
								
		                		if (i%2 == 0) {
		                			mCamera.setParameters(parameters);								
									mCamera.startPreview(); 
		                		} else {
		                			mCamera.setParameters(parametersWithNegative);								
									mCamera.startPreview(); 
		                		}
	                		} catch (Exception e) { }
		                }
	            	}
			    }).start();  
				
				invalidate();
			}		
		} else if (stage == 2) {
			showGhosts = true;  
			
			invalidate();
		} else if (stage == 3) {
			showGhosts = false;  
			
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null) {			
			if (scanning != null) {
				canvas.drawBitmap(scanning, 0, 0, null);
			}
			
			int option = random.nextInt(ghostResources.length);

			// Re-picks while the chosen slot is null. The frequency test stops the loop when all
			// six slots are null, which would otherwise spin forever.
			while (ghostsBitmaps[option] == null && Collections.frequency(Arrays.asList(ghostsBitmaps), null) < ghostsBitmaps.length) {
				option = random.nextInt(ghostResources.length);
			}
			
			int y = 500;
			try {
				// Random top edge in [0, screenHeight - ghost height); for example, 1920 - 640
				// gives 0..1279. A null ghost, or one at least as tall as the screen, makes this
				// throw, leaving y at 500.
				y = random.nextInt(screenHeight-ghostsBitmaps[option].getHeight());
			} catch (Exception e) { }
			
			// Each redraw picks a new ghost and height, but draws it only after stage 2 has set
			// showGhosts.
			if (ghostsBitmaps[option] != null && showGhosts) {				
				canvas.drawBitmap(ghostsBitmaps[option], 0, y, null);			
			}			
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {	 
		try {
			if (mCamera == null) {
                mCamera = Camera.open();
                parameters = mCamera.getParameters();
            	mCamera.setParameters(parameters);
		    }
        } catch (Exception e) {				
        }
		
		if (mCamera != null) {
			// Re-read so parameters matches the camera's current settings, including the focus
			// mode from surfaceCreated, before the preview restarts.
			parameters = mCamera.getParameters(); 
			
			try {				
				mCamera.setParameters(parameters);			
				mCamera.startPreview();			
			} catch (Exception e) { }				
		}	
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// SurfaceView skips onDraw by default; this lets the scanning and ghost bitmaps be
			// drawn.
			setWillNotDraw(false);
						
			mCamera = Camera.open();
			// Needs an Activity context, since setCameraDisplayOrientation casts it to read the
			// display rotation.
			setCameraDisplayOrientation(context, 0, mCamera);
			mCamera.setPreviewDisplay(holder); 
			parameters = mCamera.getParameters();
	        if (parameters.getSupportedFocusModes().contains(
	            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
	          parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	          mCamera.setParameters(parameters);
	        }	     
	        
	        parametersWithNegative = mCamera.getParameters();
	        List<String> effects = parametersWithNegative.getSupportedColorEffects();
	        // Negative is preferred; otherwise a random supported effect is picked, which may be
	        // the normal one. With one or no effects, the set keeps the camera's current effect.
	        if (effects.contains(Camera.Parameters.EFFECT_NEGATIVE)) {
	        	parametersWithNegative.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
	        } else if (effects.size() > 1) {
	        	parametersWithNegative.setColorEffect(effects.get(random.nextInt(effects.size())));
	        }
									
		} catch (Exception e) { }		
	}	
	
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		if (bm != null) {
			int width = bm.getWidth();
			int height = bm.getHeight();
			// Scale factors map the source size to the target; for example, 432 wide to 1080 gives
			// 2.5. A null bitmap, such as one from a failed decode, yields null.
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			
			Matrix matrix = new Matrix();		
			matrix.postScale(scaleWidth, scaleHeight);
			
			return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		} else {
			return null;
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public static void setCameraDisplayOrientation(Context context, int cameraId, android.hardware.Camera camera) {
		android.hardware.Camera.CameraInfo info =
			new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(cameraId, info);
			int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
			int degrees = 0;
			switch (rotation) {
				case Surface.ROTATION_0: degrees = 0; break;
				case Surface.ROTATION_90: degrees = 90; break;
				case Surface.ROTATION_180: degrees = 180; break;
				case Surface.ROTATION_270: degrees = 270; break;
				}

				int result;
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// Example: a front camera mounted at 270 with the display at 90 gives
					// (270+90)%360 = 0, which stays 0 after mirroring. A back camera at 90 with
					// rotation 0 gives 90.
					result = (info.orientation + degrees) % 360;
					result = (360 - result) % 360; // Compensate for the mirror.
				} else {	// back-facing
					result = (info.orientation - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(result);               
		 }
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}
	
	public void releaseCamera() {
		try {
			mCamera.stopPreview();
		} catch (Exception e) { }
		
		try {
			mCamera.release();			
			// Cleared so that setStage and surfaceChanged reopen the camera next time; if release
			// throws, the field keeps the old camera.
			mCamera = null;	
		} catch (Exception e) { }	
	}
}
