// Stand-in for Unity Ads (not served here): show() opens a plain dialog naming the placement in
// place of the video; its dismissal finishes the ad as completed.
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {
    public ShowAdPlacementContent(String placementId) {
        super(placementId, "SHOW_AD");
    }

    public void show(Activity activity, final IShowAdListener listener) {
        TextView text = new TextView(activity);
        text.setText(placementId);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(text);
        if (listener != null) {
            listener.onAdStarted(placementId);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    listener.onAdFinished(placementId, UnityAds.FinishState.COMPLETED);
                }
            });
        }
        dialog.show();
    }
}
