package us.wellevia.pathfinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * Diálogo que promociona otra aplicación en el Market
 */
public class MyAdvertising implements View.OnClickListener {
	private Activity activity;
	private String packageName;
	private Bitmap bitmap;
	private Dialog dialog;
	
	public void showDialog (Activity activity, String packageName, Bitmap bitmap) {
		this.activity = activity;
		this.packageName = packageName;
		this.bitmap = bitmap;
		
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps don't close it; only the close image or a store click
        // does.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.myadvertising);
        
		final ImageView close = (ImageView) dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
        
        ImageView install = (ImageView) dialog.findViewById(R.id.install);
        install.setOnClickListener(this);
        
        ImageView icon = (ImageView) dialog.findViewById(R.id.icon);
        icon.setOnClickListener(this);
        icon.setImageBitmap(bitmap);
        
		dialog.show();
	}
	
	@Override
	public void onClick(View arg0) {
		try {			
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse("market://details?id=" + packageName));
	        activity.startActivity(intent);	        
		} catch (Exception e) {			
		} 
		
		dialog.dismiss();
	}
}
