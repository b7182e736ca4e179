package us.wellevia.pathfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Diálogo que pide valorar la aplicación en el Market
 */
public class MyRatingRequest implements DialogInterface.OnClickListener {
	private Activity activity;

	/**
	 * Shows a dialog that cannot be cancelled. Rating stores "rating" = false in the prefs that
	 * Activity1 reads, so later launches stop asking; declining only closes the dialog.
	 */
	public void showDialog (Activity activity) {
		this.activity = activity;

		new AlertDialog.Builder(activity)
				.setTitle("Path finder")
				.setMessage("Do you like Path finder? Please rate it.")
				.setPositiveButton("Rate", this)
				.setNegativeButton("No, thanks", null)
				.setCancelable(false)
				.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("rating", false).commit();

		// startActivity throws if no app handles market: URIs.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
